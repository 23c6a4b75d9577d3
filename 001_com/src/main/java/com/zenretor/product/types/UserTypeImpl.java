/*
 * Treats User beans as a static workflow data type with readable labels for five fields, and makes
 * the email address field use the email address type.
 */
package com.zenretor.product.types;

import com.zenretor.workflow.impl.data.types.EmailAddressTypeImpl;
import com.zenretor.workflow.impl.data.types.JavaBeanTypeImpl;

public class UserTypeImpl extends JavaBeanTypeImpl<UserType> {

  public UserTypeImpl() {
    super(UserType.INSTANCE);
  }

  /** Makes the email address field use the email address type. */
  @Override
  protected void initializeFields() {
    super.initializeFields();
    // This needs the inherited fields map to have an "emailAddress" entry; the email type is
    // created here without setting dependencies.
    fields.get("emailAddress").setDataType(new EmailAddressTypeImpl());
  }

  public boolean isStatic() {
    return true;
  }

  @Override
  public String getFieldLabel(String field) {
    switch (field) {
      case "country":
        return "Country";
      case "emailAddress":
        return "Email address";
      case "firstName":
        return "First name";
      case "lastName":
        return "Last name";
      case "phone":
        return "Phone";
      default:
        // Fields not listed above fall back to the inherited labelling.
        return super.getFieldLabel(field);
    }
  }

}
