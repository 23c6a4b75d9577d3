/*
 * Builds the engine's component set by registering instances and suppliers in the brewery
 * inherited from MongoDependencies. Some components are listed explicitly. All controllers and all
 * concrete stores are found by classpath scanning and created through their no-argument
 * constructors. Configuration picks the mail, executor and job-executor variants. start and stop
 * delegate to ApplicationLifeCycle, guarded by a started flag so repeated calls have no effect.
 */
package com.zenretor.product.engine;

import com.zenretor.Configuration;
import com.zenretor.business.Registrations;
import com.zenretor.controllers.AbstractController;
import com.zenretor.db.FileSystem;
import com.zenretor.ldap.LdapConnectionFactory;
import com.zenretor.mail.MailService;
import com.zenretor.mail.MockMailService;
import com.zenretor.mail.Notifications;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.service.zenretor.BpmnService;
import com.zenretor.model.service.zenretor.ZenretorService;
import com.zenretor.model.service.zenvolor.ZenvolorAuthenticationProvider;
import com.zenretor.model.service.zenvolor.ZenvolorService;
import com.zenretor.model.timer.JobExecutor;
import com.zenretor.model.timer.TestJobExecutor;
import com.zenretor.mongo.MongoDependencies;
import com.zenretor.product.activities.script.NodeJsScriptService;
import com.zenretor.product.bpmn.ProductBpmnMapper;
import com.zenretor.product.checker.WorkflowReferenceChecker;
import com.zenretor.product.db.stores.AbstractStore;
import com.zenretor.product.db.stores.ExecutableWorkflowStore;
import com.zenretor.product.dmn.importer.DmnModelHandler;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.product.integration.box.BoxService;
import com.zenretor.product.integration.google.GoogleDriveService;
import com.zenretor.product.integration.salesforce.SalesforceService;
import com.zenretor.product.integration.zapier.ZapierService;
import com.zenretor.product.report.ReportGenerator;
import com.zenretor.product.report.util.ReportStoreRegistry;
import com.zenretor.rest.HttpRouter;
import com.zenretor.workflow.impl.AsynchronousExecutorService;
import com.zenretor.workflow.impl.SynchronousExecutorService;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.json.ValueObjectMapper;

import java.lang.reflect.Modifier;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class instantiates the various components and registers them in the brewery.
 */
public class EngineDependencies extends MongoDependencies {
  
  public static final Logger log = LoggerFactory.getLogger(EngineDependencies.class.getName());
  
  /**
   * Set by start and cleared by stop. It ensures the lifecycle sequence runs at most once per
   * start/stop pair.
   */
  boolean started;
  LoopMonitoringListener listener = null;
  private Configuration configuration;
  
  /**
   * The configuration must be assigned before initialize, because registration reads it.
   * addServices uses it to choose implementations.
   */
  public EngineDependencies(Configuration configuration) {
    this.configuration = configuration;
    initialize();
  }

  /**
   * The configuration itself is registered first, so other components can look it up from the
   * brewery. Suppliers are registered last, keyed by the class they provide.
   */
  private void initialize() {
    brewery.ingredient(configuration);

    brewery.ingredient(new ExecutableWorkflowStore());
    brewery.ingredient(new Notifications());
    brewery.ingredient(new CaseNameCompiler());
    brewery.ingredient(new WorkflowEngineImpl());
    brewery.ingredient(new LdapConnectionFactory());
    brewery.ingredient(new DmnModelHandler());
    brewery.ingredient(new JobExecutor());
    brewery.ingredient(new LicenseManager());
    brewery.ingredient(new FileSystem());
    brewery.ingredient(new Registrations());

    addControllers();
    addMappers();
    addStores();
    addServices();
    addListeners();
    brewery.supplier(new WorkflowReferenceChecker.Supplier(), WorkflowReferenceChecker.class);
    brewery.supplier(new ReportGenerator.Supplier(), ReportGenerator.class);
  }

  private void addListeners() {
    brewery.ingredient(new LoopMonitoringListener());
    brewery.ingredient(new CheckCaseClosedListener());
  }

  private void addMappers() {
    brewery.ingredient(new StreamMapper());
    brewery.ingredient(new MongoMapper());
    brewery.ingredient(new ValueObjectMapper());
    brewery.supplier(new ProductBpmnMapper.Supplier(), ProductBpmnMapper.class);
  }

  /**
   * Scans the classpath location of AbstractController and creates one instance of every subtype
   * found, each through its no-argument constructor. An instantiation or access failure is
   * rethrown as a RuntimeException, so construction fails.
   */
  @SuppressWarnings("unchecked")
  private void addControllers() {
    brewery.ingredient(new HttpRouter());
    try {
      Reflections reflections = new Reflections(
              ClasspathHelper.forClass(AbstractController.class),
              new SubTypesScanner(false /* default is true, but that excludes Object which is what we need */));
      Set<Class<? extends AbstractController>> controllers = reflections.getSubTypesOf(AbstractController.class);
      for (Class<? extends AbstractController> controller : controllers) {
        brewery.ingredient(controller.newInstance());
      }
    } catch(InstantiationException | IllegalAccessException e){
      throw new RuntimeException(e.getMessage(), e);
    }
  }
  
  /**
   * Works like addControllers but skips abstract subtypes. newInstance on an abstract class would
   * throw InstantiationException and abort construction.
   */
  @SuppressWarnings("unchecked")
  private void addStores() {
    try {
      Reflections reflections = new Reflections(
              ClasspathHelper.forClass(AbstractStore.class),
              new SubTypesScanner(false /* default is true, but that excludes Object which is what we need */));
      Set<Class<? extends AbstractStore>> stores = reflections.getSubTypesOf(AbstractStore.class);
      for (Class<? extends AbstractStore> storeClass : stores) {
        if (!Modifier.isAbstract(storeClass.getModifiers())) {
          AbstractStore store = storeClass.newInstance();
          brewery.ingredient(store);
        }
      }
    } catch(InstantiationException | IllegalAccessException e){
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Fixed integration services are registered unconditionally. The mail service, workflow executor
   * and job executor are then chosen from configuration flags.
   */
  private void addServices() {
    brewery.ingredient(new NodeJsScriptService());
    brewery.ingredient(new ServiceRegistry());
    brewery.ingredient(new BpmnService());
    brewery.ingredient(new ZenretorService());
    brewery.ingredient(new GoogleDriveService());
    brewery.ingredient(new BoxService());
    brewery.ingredient(new SalesforceService());
    brewery.ingredient(new ZenvolorService());
    brewery.ingredient(new ZenvolorAuthenticationProvider());
    brewery.ingredient(new ReportStoreRegistry());
    brewery.ingredient(new ZapierService());

    boolean smtpMock = configuration.isSmtpMock();
    // The mock mailer is used when the mode is exactly "dev" or when SMTP mocking is on. Any other
    // mode with mocking off gets the real MailService.
    if ("dev".equals(configuration.mode) || smtpMock) {
      brewery.ingredient(new MockMailService());
    } else {
      brewery.ingredient(new MailService());
    }

    if (configuration.isExecutorSynchronous()) {
      brewery.ingredient(new SynchronousExecutorService());
    } else {
      brewery.ingredient(new AsynchronousExecutorService());
    }

    if (configuration.isTestJobExecutor()) {
      brewery.ingredient(new TestJobExecutor());
    } else {
      brewery.ingredient(new JobExecutor());
    }
  }

  public boolean isStarted() {
    return started;
  }

  /**
   * Only the first call after construction or after stop runs the startup sequence. Later calls do
   * nothing until stop resets the flag.
   */
  @Override
  public void start() {
    if (!started) {
      started = true;
      ApplicationLifeCycle.start(this);
    }
  }
  
  /**
   * Stopping an engine that was not started only logs at debug level and skips the lifecycle
   * shutdown.
   */
  @Override
  public void stop() {
    if (started) {
      started = false;
      ApplicationLifeCycle.stop(this);
    } else {
      log.debug("Zenvolor Workflow is not started");
    }
  }
}
