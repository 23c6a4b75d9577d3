/*
 * Represents an external connector reached over HTTP at url: it loads a connector descriptor that
 * lists types and their fields, fetches option lists and single referenced objects through
 * OperationRequest, and keeps an error list plus a failure flag. initialise() must run before any
 * request, because it parses url into parsedUrl, which every request uses as its base; isValid()
 * reports whether that parse succeeded. A failed request is recorded through addError, and the
 * public request methods read lastOperationFailed after execute() to turn a failure into an
 * exception. updateLastChanges diffs an older descriptor against the current one and records each
 * change with the workflows it affects.
 */
package com.zenretor.product.integration.connector;

import com.zenretor.controllers.model.ConnectorReferenceName;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.ConnectorStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.integration.connector.changes.ConnectorDescriptorChange;
import com.zenretor.product.integration.connector.changes.ImpactedEditorWorkflow;
import com.zenretor.product.integration.connector.changes.ImpactedExecutableWorkflow;
import com.zenretor.product.integration.connector.changes.TypeAdded;
import com.zenretor.product.integration.connector.changes.TypeFieldAdded;
import com.zenretor.product.integration.connector.changes.TypeFieldChanged;
import com.zenretor.product.integration.connector.changes.TypeFieldRemoved;
import com.zenretor.product.integration.connector.changes.TypeIdAndKey;
import com.zenretor.product.integration.connector.changes.TypeRemoved;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.rest.Patchable;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.GenericType;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.util.Time;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connector implements Patchable, Identifiable {
  private static final Logger log = LoggerFactory.getLogger(Connector.class);

  protected ObjectId id;
  protected ObjectId organizationId;
  protected String name;
  protected String description;
  protected String icon;
  protected LocalDateTime createTime;
  protected String url;
  protected ConnectorAuthentication authentication;
  protected ConnectorDescriptor connectorDescriptor;
  protected LocalDateTime lastUpdated;
  protected List<ConnectorDescriptorChange> lastChanges;
  /**
   * Three-state flag: null means no recorded failure, TRUE means the last operation failed;
   * setLastOperationOk returns it to null rather than FALSE.
   */
  protected Boolean lastOperationFailed;
  /**
   * Stays null until the first addError; loadDescriptor sets it back to null before each load.
   */
  protected List<ConnectorError> errors;

  /**
   * Optional; when null, errors and status changes are kept only on this object and not persisted.
   */
  @JsonIgnore
  protected ConnectorStore connectorStore;

  /**
   * Bounded to 1000 entries, each dropped five minutes after its last read; JsonIgnore keeps the
   * cache out of the serialized connector.
   */
  @JsonIgnore
  private Cache<String, List<ChoiceOption>> choiceOptionCache = CacheBuilder.newBuilder()
    .maximumSize(1000)
    .expireAfterAccess(5, TimeUnit.MINUTES)
    .build();

  /**
   * Keyed by ReferenceCacheKey so an entry is matched by both the type id and the reference id.
   */
  @JsonIgnore
  private Cache<ReferenceCacheKey, Map<String, Object>> referencedObjectsCache = CacheBuilder.newBuilder()
    .maximumSize(1000)
    .expireAfterAccess(5, TimeUnit.MINUTES)
    .build();

  /**
   * Derived from url by initialise(); null until then or when url does not parse.
   */
  @JsonIgnore
  private URI parsedUrl;

  @JsonIgnore
  Dependencies dependencies;

  public Connector() {
  }
  
  public Connector(ObjectId id) {
    this.id = id;
  }

  public Connector(String url) {
    this.url = url;
  }
  
  /**
   * Only url, name, description, icon and authentication are handed to the patch; descriptor,
   * errors and timestamps cannot be changed this way.
   */
  @Override
  public void applyPatches(Patch patch) {
    patch.string(url, "url");
    patch.string(name, "name");
    patch.string(description, "description");
    patch.string(icon, "icon");
    patch.object(authentication, "authentication");
  }

  public void setDependencies(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * Returns a cached entry when present; otherwise resolves the type descriptor, rejecting an
   * unknown type id as a bad request, and issues a GET on parsedUrl with the type key and then the
   * reference id as path segments, e.g. key "contact" and id "42", parsing the body as a Map.
   */
  public Map<String, Object> getReferencedObject(ObjectId connectorTypeId, String referenceId) {
    ReferenceCacheKey referenceCacheKey = new ReferenceCacheKey(connectorTypeId, referenceId);
    Map<String, Object> referencedObject = referencedObjectsCache.getIfPresent(referenceCacheKey);
    if (referencedObject != null) {
      return referencedObject;
    }

    ConnectorTypeDescriptor typeDescriptor = getTypeDescriptor(connectorTypeId);
    BadRequestException.checkNotNull(typeDescriptor, "Type descriptor '%s' does not exist", connectorTypeId);

    referencedObject = new OperationRequest(this, "GET", parsedUrl, 200)
      .pathSegment(typeDescriptor.getKey())
      .pathSegment(referenceId)
      .execute()
      .parseContentAs(Map.class);
    // The request does not throw by itself, so the failure flag is the only signal that the fetch
    // went wrong.
    if (Boolean.TRUE.equals(lastOperationFailed)) {
      throw new ConnectorException("Connector problem: couldn't get referenced "+connectorTypeId+" with id "+referenceId);
    }

    return referencedObject;
  }
  
  /**
   * Stamps the error with the current time and marks the connector as failed before storing it in
   * memory and, when a store is set, persisting it.
   */
  void addError(ConnectorError connectorError) {
    connectorError.setTime(Time.now());
    lastOperationFailed = true;
    if (errors == null) {
      errors = new ArrayList<>();
    }
    errors.add(connectorError);
    if (connectorStore != null) {
      connectorStore.addError(this, connectorError);
    }
  }

  /**
   * Acts only when a status is recorded, so the store is written just on the change from failed
   * back to OK.
   */
  public void setLastOperationOk() {
    if (lastOperationFailed != null) {
      lastOperationFailed = null;
      if (connectorStore != null) {
        connectorStore.setLastOperationOk(this);
      }
    }
  }
  
  /**
   * Scans the full, unfiltered option list of the type for an option whose id equals referenceId
   * and returns its id and name, or null when none matches.
   */
  public ConnectorReferenceName getReferenceName(ObjectId typeId, String referenceId) {
    BadRequestException.checkNotNull(typeId, "typeId is null");
    BadRequestException.checkNotNull(referenceId, "referenceId is null");
    ConnectorTypeDescriptor typeDescriptor = getConnectorDescriptor().getTypeDescriptor(typeId);
    for (ChoiceOption option : getChoiceOptions(typeDescriptor.getId(), null)) {
      if (referenceId.equals(option.getId())) {
        return new ConnectorReferenceName()
          .id(option.getId())
          .name(option.getName());
      }
    }
    return null;
  }

  public List<ChoiceOption> getChoiceOptions(ObjectId typeId, String filter) {
    // Only unfiltered requests consult the cache, since a filtered result depends on the filter
    // text.
    if (filter == null) {
      List<ChoiceOption> choiceOptions = choiceOptionCache.getIfPresent(typeId);
      if (choiceOptions!=null) {
        return choiceOptions;
      }
    }

    ConnectorTypeDescriptor typeDescriptor = getTypeDescriptor(typeId);
    BadRequestException.checkNotNull(typeDescriptor, "Type descriptor '%s' does not exist", typeId);

    // GET on parsedUrl with the type key and "options" as path segments and filter as a query
    // parameter, parsed as a list of ChoiceOption.
    List<ChoiceOption> choiceOptions = new OperationRequest(this, "GET", parsedUrl, 200)
      .pathSegment(typeDescriptor.getKey())
      .pathSegment("options")
      .queryParameter("filter", filter)
      .execute()
      .parseContentAs(new GenericType(List.class, ChoiceOption.class));
    if (Boolean.TRUE.equals(lastOperationFailed)) {
      throw new BadRequestException("Connector problem");
    }
    return choiceOptions;
  }

  public void loadDescriptor() {
    // Clearing first makes the error list reflect only problems found during this load.
    errors = null;
    ConnectorDescriptor newDescriptor = new OperationRequest(this, "GET", parsedUrl, 200)
      .execute()
      .parseContentAs(ConnectorDescriptor.class);
    // A failed load leaves the previous descriptor, name and description untouched.
    if (!hasLastOperationFailed()) {
      // A null response keeps the previously loaded descriptor instead of clearing it.
      if (newDescriptor != null) {
        this.connectorDescriptor = newDescriptor;
      }
      checkTypeDescriptors();
      if (connectorDescriptor != null) {
        // Names and descriptions set on the connector win; the descriptor only fills in blank
        // ones.
        if (StringUtil.isNullOrWhitespace(this.name)) {
          this.name = connectorDescriptor.getName();
        }
        if (StringUtil.isNullOrWhitespace(this.description)) {
          this.description = connectorDescriptor.getDescription();
        }
      }
    }
  }
  
  /** Assigns ids to type descriptors that lack one and records an error for
   * type descriptors without fields. */
  private void checkTypeDescriptors() {
    if (connectorDescriptor!=null && connectorDescriptor.getTypeDescriptors()!=null) {
      connectorDescriptor
        .getTypeDescriptors()
        .stream()
        .forEach(typeDescriptor -> {
          if (typeDescriptor.getId()==null) {
            typeDescriptor.setId(new ObjectId());
          }
          // addError also sets the failure flag, so a type without fields marks the connector as
          // failed even though the new descriptor was stored.
          if (typeDescriptor.getFields()==null || typeDescriptor.getFields().isEmpty()) {
            addError(new ConnectorError()
              .errorMessage("Type descriptor '"+typeDescriptor.getKey()+"' does not have any fields"));
          }
        });
    }
  }

  /**
   * Matches the current types to the old descriptor by key so a type keeps its id across reloads;
   * a key missing from the old descriptor gets a fresh ObjectId, overwriting any id already set.
   * E.g. old "contact" with id X gives the new "contact" id X, while a new "deal" gets a new id.
   * Does nothing when oldDescriptor is null.
   */
  public void copyTypeDescriptorIds(ConnectorDescriptor oldDescriptor) {
    if (connectorDescriptor!=null && connectorDescriptor.getTypeDescriptors()!=null && oldDescriptor!=null) {
      connectorDescriptor
        .getTypeDescriptors()
        .stream()
        .forEach(typeDescriptor -> {
          ConnectorTypeDescriptor oldTypeDescriptor = oldDescriptor.findTypeDescriptorByKey(typeDescriptor.getKey());
          if (oldTypeDescriptor!=null && oldTypeDescriptor.getId()!=null) {
            typeDescriptor.setId(oldTypeDescriptor.getId());
          } else {
            typeDescriptor.setId(new ObjectId());
          }
        });
    }
  }

  /**
   * Delegates to the configured authentication strategy; without one the request is sent
   * unchanged.
   */
  public void authenticate(OperationRequest request) {
    if (authentication!=null) {
      authentication.apply(request);
    }
  }

  /** Compares the old descriptor with the current one and records the changes
   * together with the workflows they impact. */
  public void updateLastChanges(ConnectorDescriptor oldConnectorDescriptor, List<EditorWorkflow> editorWorkflows, List<ExecutableWorkflow> workflows, Map<ObjectId, Integer> openWorkflowInstanceCounts) {
    this.lastUpdated = Time.now();
    // Reset on every call, so without an old descriptor the result is an empty change list.
    this.lastChanges = new ArrayList<>();

    try {
      if (oldConnectorDescriptor!=null) {
        Collection<TypeIdAndKey> currentTypeIds = oldConnectorDescriptor.getTypeIds();
        Collection<TypeIdAndKey> newTypeIds = connectorDescriptor.getTypeIds();

        // Set differences: old {A, B} and new {B, C} give added {C} and removed {A}.
        Collection<TypeIdAndKey> addedTypeIds = new HashSet<>(newTypeIds);
        addedTypeIds.removeAll(currentTypeIds);
        Collection<TypeIdAndKey> removedTypeIds = new HashSet<>(currentTypeIds);
        removedTypeIds.removeAll(newTypeIds);
        for (TypeIdAndKey removedTypeId: removedTypeIds) {
          lastChanges.add(new TypeRemoved(removedTypeId.id, removedTypeId.key));
        }
        for (TypeIdAndKey addedTypeId: addedTypeIds) {
          lastChanges.add(new TypeAdded(addedTypeId.id, addedTypeId.key));
        }

        // New types minus added ones are those present in both descriptors, {B} in the example
        // above, and only these are compared field by field.
        Collection<TypeIdAndKey> stableTypeIds = new HashSet<>(newTypeIds);
        stableTypeIds.removeAll(addedTypeIds);
        for (TypeIdAndKey stableTypeId: stableTypeIds) {
          ConnectorTypeDescriptor oldTypeDescriptor = oldConnectorDescriptor.getTypeDescriptor(stableTypeId.id);
          ConnectorTypeDescriptor newTypeDescriptor = connectorDescriptor.getTypeDescriptor(stableTypeId.id);
          
          Collection<String> oldFieldKeys = oldTypeDescriptor.getFieldKeys();
          Collection<String> newFieldKeys = newTypeDescriptor.getFieldKeys();
          
          Collection<String> addedFieldKeys = new HashSet<>(newFieldKeys);
          addedFieldKeys.removeAll(oldFieldKeys);
          Collection<String> removedFieldKeys = new HashSet<>(oldFieldKeys);
          removedFieldKeys.removeAll(newFieldKeys);

          for (String removedTypeKey: removedFieldKeys) {
            lastChanges.add(new TypeFieldRemoved(stableTypeId.id, stableTypeId.key, removedTypeKey));
          }

          for (String addedFieldKey: addedFieldKeys) {
            lastChanges.add(new TypeFieldAdded(stableTypeId.id, stableTypeId.key, addedFieldKey));
          }
          
          // A field counts as changed only when the runtime classes of its old and new types
          // differ; if either type is null the field is skipped.
          Collection<String> stableFieldKeys = new HashSet<>(newFieldKeys);
          stableFieldKeys.removeAll(addedFieldKeys);
          for (String stableFieldKey: stableFieldKeys) {
            TypeDescriptorField oldField = oldTypeDescriptor.getFieldsMap().get(stableFieldKey);
            TypeDescriptorField newField = newTypeDescriptor.getFieldsMap().get(stableFieldKey);
            if (oldField.getType()!=null && newField.getType()!=null) {
              if (!oldField.getType().getClass().equals(newField.getType().getClass())) {
                lastChanges.add(new TypeFieldChanged(stableTypeId.id, stableTypeId.key, stableFieldKey));
              }
            }
          }
        }

        // Each change inspects every editor workflow and every executable workflow and records on
        // itself the ones it affects, using this connector's id.
        for (EditorWorkflow editorWorkflow: editorWorkflows) {
          for (ConnectorDescriptorChange change: lastChanges) {
            change.checkImpactEditorWorkflow(id, editorWorkflow);
          }
        }

        for (ExecutableWorkflow workflow: workflows) {
          for (ConnectorDescriptorChange change: lastChanges) {
            change.checkImpactExecutableWorkflowVersion(id, workflow);
          }
        }
      }

      // Fills each impacted version with its open instance count; the version id string must be a
      // valid ObjectId, and a version absent from the map gets null.
      for (ConnectorDescriptorChange change: lastChanges) {
        List<ImpactedEditorWorkflow> impactedEditorWorkflows = change.getImpactedWorkflows();
        if (impactedEditorWorkflows!=null) {
          for (ImpactedEditorWorkflow impactedEditorWorkflow: impactedEditorWorkflows) {
            List<ImpactedExecutableWorkflow> versions = impactedEditorWorkflow.getVersions();
            if (versions!=null) {
              for (ImpactedExecutableWorkflow version: versions) {
                ObjectId versionId = new ObjectId(version.getId());
                Integer openWorkflowInstanceCount = openWorkflowInstanceCounts.get(versionId);
                version.setOpenExecutions(openWorkflowInstanceCount);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      log.error("Exception while calculating connector descriptor changes: "+e.getMessage(), e);
    }
  }
  
  /**
   * Throws when no descriptor is loaded; otherwise returns whatever the descriptor lookup yields,
   * which callers check for null.
   */
  public ConnectorTypeDescriptor getTypeDescriptor(ObjectId connectorTypeId) {
    if (connectorDescriptor==null) {
      throw new RuntimeException("Couldn't look up type '"+id+": No connector descriptor");
    }
    return connectorDescriptor.getTypeDescriptor(connectorTypeId);
  }

  /**
   * Returns null rather than an empty list when no descriptor or type list is loaded.
   */
  public List<TypeDescriptor> getClientTypeDescriptors() {
    if (connectorDescriptor!=null && connectorDescriptor.getTypeDescriptors()!=null) {
      return connectorDescriptor
        .getTypeDescriptors()
        .stream()
        .map(this::createClientTypeDescriptor)
        .collect(Collectors.toList());
    }
    return null;
  }

  /**
   * Exposes a connector type as a reference type with key "connectorReference" that carries this
   * connector's id and organization, the type key and the type's fields.
   */
  private TypeDescriptor createClientTypeDescriptor(ConnectorTypeDescriptor connectorTypeDescriptor) {
    TypeDescriptor descriptor = new TypeDescriptor()
      .id(connectorTypeDescriptor.getId())
      .reference()
      .key("connectorReference")
      .connectorId(id)
      .typeKey(connectorTypeDescriptor.getKey())
      .organizationId(organizationId)
      .name(connectorTypeDescriptor.getName())
      .namePlural(connectorTypeDescriptor.getNamePlural());
    descriptor.setFields(connectorTypeDescriptor.getFields());
    return descriptor;
  }

  public String getUrl() {
    return url.toString();
  }
  public LocalDateTime getCreateTime() {
    return createTime;
  }
  
  public void setCreateTime(LocalDateTime createTime) {
    this.createTime = createTime;
  }
  @Override
  public ObjectId getId() {
    return id;
  }
  
  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }
  
  public Connector id(ObjectId id) {
    this.id = id;
    return this;
  }
  
  public ObjectId getOrganizationId() {
    return organizationId;
  }
  
  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public Connector name(String name) {
    this.name = name;
    return this;
  }
  
  public String getDescription() {
    return description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public Connector description(String description) {
    this.description = description;
    return this;
  }
  
  public String getIcon() {
    return icon;
  }
  
  public void setIcon(String icon) {
    this.icon = icon;
  }
  
  public Connector icon(String icon) {
    this.icon = icon;
    return this;
  }
  
  public ConnectorDescriptor getConnectorDescriptor() {
    return connectorDescriptor;
  }
  
  public void setConnectorDescriptor(ConnectorDescriptor connectorDescriptor) {
    this.connectorDescriptor = connectorDescriptor;
  }
  
  public Connector connectorDescriptor(ConnectorDescriptor connectorDescriptor) {
    this.connectorDescriptor = connectorDescriptor;
    return this;
  }

  public List<ConnectorDescriptorChange> getLastChanges() {
    return lastChanges;
  }

  public void setLastChanges(List<ConnectorDescriptorChange> lastChanges) {
    this.lastChanges = lastChanges;
  }

  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }
  
  public void setLastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
  
  public Connector lastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }
  
  public ConnectorAuthentication getAuthentication() {
    return authentication;
  }
  
  public void setAuthentication(ConnectorAuthentication authentication) {
    this.authentication = authentication;
  }
  
  public Connector authentication(ConnectorAuthentication authentication) {
    this.authentication = authentication;
    return this;
  }

  public List<ConnectorError> getErrors() {
    return errors;
  }

  public void setConnectorStore(ConnectorStore connectorStore) {
    this.connectorStore = connectorStore;
  }

  public Boolean getLastOperationFailed() {
    return lastOperationFailed;
  }

  public boolean hasLastOperationFailed() {
    return Boolean.TRUE.equals(lastOperationFailed);
  }

  /**
   * Value key for referencedObjectsCache; the fields are public and mutable, so changing them
   * after the key is stored would break lookups.
   */
  public static class ReferenceCacheKey {
    public ObjectId connectorTypeId;
    public String referenceId;
    
    public ReferenceCacheKey(ObjectId connectorTypeId, String referenceId) {
      this.connectorTypeId = connectorTypeId;
      this.referenceId = referenceId;
    }

    /**
     * Combines both fields with the usual multiplier of 31, treating null as 0, consistent with
     * equals.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((referenceId == null) ? 0 : referenceId.hashCode());
      result = prime * result + ((connectorTypeId == null) ? 0 : connectorTypeId.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ReferenceCacheKey other = (ReferenceCacheKey) obj;
      if (referenceId == null) {
        if (other.referenceId != null)
          return false;
      } else if (!referenceId.equals(other.referenceId))
        return false;
      if (connectorTypeId == null) {
        if (other.connectorTypeId != null)
          return false;
      } else if (!connectorTypeId.equals(other.connectorTypeId))
        return false;
      return true;
    }
  }

  /**
   * Parses only once; a later change to url through a setter or patch is not picked up while
   * parsedUrl is set. An unparseable url leaves parsedUrl null and logs a warning instead of
   * throwing.
   */
  public void initialise() {
    if (parsedUrl==null) {
      try {
        this.parsedUrl = new URI(url);
      } catch (URISyntaxException e) {
        log.warn("Attempt to initialise connector with invalid URL " + url);
      }
    }
  }

  /**
   * False both when initialise() was never called and when url failed to parse.
   */
  public boolean isValid() {
    boolean valid = parsedUrl!=null;
    if (!valid) log.warn("Connector not valid. Missing call to initialise()?");
    return valid;
  }
}
