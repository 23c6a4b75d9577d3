package com.zenretor;

import com.zenretor.controllers.DocsController;
import com.zenretor.db.FileSystem;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.license.configuration.LicenseConfiguration;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.stubs.MongoStandIn;
import com.zenretor.sso.SamlAuthentication;
import com.zenretor.templates.TemplateLoader;
import com.mongodb.DB;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.xml.bind.JAXBContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the program behind its licence checks, for tests and for trying it by hand: an unsigned
 * test licence and licence configuration instead of the signed files, the MongoDB stand-in in this
 * process, and the servlet in an embedded Jetty on 127.0.0.1. Test code only: the real start
 * (new Configuration() in ZenretorServlet.init) still needs the signed files.
 */
public class TestServer {

  private static final Logger log = LoggerFactory.getLogger(TestServer.class);

  private static final String UNSIGNED_LICENSE = "unsigned-license.xml";
  private static final String WEBAPP = "src/main/webapp";

  /** Further settings for the program (e.g. the addresses of stand-ins); set them before start. */
  public final Properties properties = new Properties();
  private final MongoStandIn mongo = new MongoStandIn();
  private Server server;
  private EngineDependencies dependencies;
  private String baseUrl;

  /** Starts on the given port; port 0 takes a free one. */
  public TestServer start(int port) throws Exception {
    if (port == 0) {
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
    }
    baseUrl = "http://localhost:" + port;
    int mongoPort = mongo.start(0);

    Configuration.Builder builder = new Configuration.Builder()
      .mode("test")
      .databaseServers("127.0.0.1:" + mongoPort);
    builder.properties.put(Configuration.PROPERTY_BASE_URL, baseUrl);
    builder.properties.putAll(properties);
    dependencies = new TestConfiguration(builder).createEngineDependencies();
    dependencies.start();

    server = new Server(new InetSocketAddress("127.0.0.1", port));
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    // the module folder is two levels above target/test-classes
    File module = new File(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParentFile();
    context.setResourceBase(new File(module, WEBAPP).getPath());
    // as a servlet container does: uploads are written there before they are stored
    context.setAttribute("javax.servlet.context.tempdir", java.nio.file.Files.createTempDirectory("zenretor").toFile());
    context.addServlet(new ServletHolder("default", DefaultServlet.class), "/");
    // as WEB-INF/web.xml maps it
    context.addFilter(SamlAuthentication.class, "/sso/saml", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new ZenretorServlet(dependencies)), "/*");
    server.setHandler(context);
    server.start();
    TemplateLoader.init(context.getServletContext());
    log.info("Zenretor (test licence) at " + baseUrl);
    return this;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void stop() throws Exception {
    server.stop();
    dependencies.stop();
    mongo.stop();
  }

  /** The first argument is the port (default 8080). Tried by hand, the real job executor runs the jobs. */
  public static void main(String[] args) throws Exception {
    TestServer testServer = new TestServer();
    testServer.properties.put(Configuration.PROPERTY_TEST_JOB_EXECUTOR, "false");
    testServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        testServer.stop();
      } catch (Exception e) {
        log.error("Stopping failed: " + e.getMessage(), e);
      }
    }));
    testServer.server.join();
  }

  /** Reads the unsigned test licence instead of the signed license.xml. */
  static class TestConfiguration extends Configuration {

    TestConfiguration(Builder builder) {
      super(builder);
    }

    @Override
    void loadLicenseFile(Builder builder) {
      try (InputStream license = TestServer.class.getClassLoader().getResourceAsStream(UNSIGNED_LICENSE)) {
        onpremiseConfig = OnPremiseConfiguration.parseUnchecked(license);
      } catch (Exception e) {
        throw new RuntimeException("Cannot load " + UNSIGNED_LICENSE + ".", e);
      }
      mode = builder.mode != null ? builder.mode : onpremiseConfig.getMode();
    }

    /** As Configuration's, with the LicenseManager replaced before anything is brewed. */
    @Override
    public EngineDependencies createEngineDependencies() {
      EngineDependencies dependencies = new EngineDependencies(this);
      dependencies.getBrewery().ingredient(new TestLicenseManager());
      Zenretor.dependencies = dependencies;
      DocsController.initialize(this);
      dependencies.getBrewery().beer(this);
      Zenretor.db = dependencies.get(DB.class);
      Zenretor.fileSystem = dependencies.get(FileSystem.class);
      dependencies.getBrewery().beer(Zenretor.fileSystem);
      return dependencies;
    }
  }

  /** Takes the licence configuration through configure(LicenseConfiguration), without its signature check. */
  static class TestLicenseManager extends LicenseManager {

    @Override
    public void configure(String licenseFile) {
      try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(licenseFile)) {
        configure((LicenseConfiguration) JAXBContext.newInstance(LicenseConfiguration.class)
          .createUnmarshaller().unmarshal(in));
      } catch (Exception e) {
        throw new RuntimeException("Cannot load " + licenseFile + ".", e);
      }
    }
  }
}
