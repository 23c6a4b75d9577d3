/*
 * Adds two flags to the generic type descriptor that record what a connector type supports. It
 * also overrides the chained builder methods so they return ConnectorTypeDescriptor. The Boolean
 * flags stay null until set; the no-argument setters switch them to true and return this for
 * chaining.
 */
package com.zenretor.product.integration.connector;

import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.workflow.api.types.DataType;

public class ConnectorTypeDescriptor extends TypeDescriptor {

  protected Boolean optionsAvailable;

  protected Boolean fetchOneAvailable;

  @Override
  public ConnectorTypeDescriptor key(String key) {
    this.key = key;
    return this;
  }

  @Override
  public ConnectorTypeDescriptor name(String name) {
    this.name = name;
    return this;
  }

  @Override
  public ConnectorTypeDescriptor description(String description) {
    this.description = description;
    return this;
  }

  public Boolean isFetchOneAvailable() {
    return fetchOneAvailable;
  }

  public void setFetchOneAvailable(Boolean isFetchOneAvailable) {
    this.fetchOneAvailable = isFetchOneAvailable;
  }

  public ConnectorTypeDescriptor setFetchOneAvailable() {
    this.fetchOneAvailable = true;
    return this;
  }

  public Boolean isOptionsAvailable() {
    return optionsAvailable;
  }

  public void setOptionsAvailable(Boolean isOptionsAvailable) {
    this.optionsAvailable = isOptionsAvailable;
  }

  public ConnectorTypeDescriptor setOptionsAvailable() {
    this.optionsAvailable = true;
    return this;
  }

  @Override
  public ConnectorTypeDescriptor field(String name, DataType type) {
    // The cast succeeds only when the superclass returns this object or another
    // ConnectorTypeDescriptor, which keeps chaining on the subtype.
    return (ConnectorTypeDescriptor) super.field(name, type);
  }

  @Override
  public ConnectorTypeDescriptor field(TypeDescriptorField field) {
    return (ConnectorTypeDescriptor) super.field(field);
  }
}
