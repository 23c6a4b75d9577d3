/*
 * Serves, as one REST read, the list of value types an organization can choose from.
 * getTypeDescriptors gathers three sources in a fixed order: built-in descriptors made by
 * systemTypeDescriptors, descriptors stored for the organization, and descriptors declared by the
 * organization's connectors. Before merging, any stored descriptor with no plural name gets one
 * copied from its singular name. The static currency choice is filled once, when the class is
 * initialized, and is shared by every money descriptor built afterwards.
 */
package com.zenretor.controllers;

import static com.zenretor.util.I18nUtil.i18n;

import com.zenretor.model.Organization;
import com.zenretor.mongo.ObjectIdType;
import com.zenretor.product.db.stores.ConnectorStore;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.types.FileIdType;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.product.types.UserIdType;
import com.zenretor.rest.Get;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Secured;
import com.zenretor.workflow.api.types.ChoiceType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.EmailAddressType;
import com.zenretor.workflow.api.types.LinkType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.types.TextType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TypeDescriptorController extends AbstractController {
  
  /**
   * Currency codes offered by the money type's currency field; their order here is the order in
   * which they are added as options.
   */
  public static final String[] CURRENCIES = new String[] {"EUR","USD","JPY","BGN","CZK","DKK"
    ,"GBP","HUF","LTL","PLN","RON","SEK","CHF","NOK","HRK","RUB","TRY","AUD","BRL","CAD","CNY"
    ,"HKD","IDR","ILS","INR","KRW","MXN","MYR","NZD","PHP","SGD","THB","ZAR"};
  
  /**
   * One shared instance is referenced by every money descriptor, so options added to it appear in
   * all of them.
   */
  public static final ChoiceType CURRENCY_TYPE = new ChoiceType();
  
  static {
    // Runs once at class initialization, before any request can reach systemTypeDescriptors, so
    // the money descriptor never sees an empty currency choice.
    for (String currency: CURRENCIES) {
      CURRENCY_TYPE.option(currency);
    }
  }

  /**
   * Handles GET on the organization-scoped path; the key segment reaches the method already
   * converted into an Organization, whose id scopes both store lookups.
   */
  @Secured
  @Get("/{organizationKey}/typeDescriptors")
  public List<TypeDescriptor> getTypeDescriptors(@PathParam("organizationKey") Organization organization) {
    // Descriptors stored for this organization; only these have their plural patched below.
    List<TypeDescriptor> userDefinedTypeDescriptors = resolve(TypeDescriptorStore.class).findByOrganization(organization.getId());
    // Descriptors declared by the organization's connectors; they are appended last and keep
    // whatever plural they already carry.
    List<TypeDescriptor> connectorDefinedTypeDescriptors = resolve(ConnectorStore.class).findClientTypeDescriptorsByOrganizationId(organization.getId());
    // Changes the returned objects in place, so the instances handed back by the store now hold
    // the filled plural.
    setNamePluralIfNotSet(userDefinedTypeDescriptors);

    // System types come first, then stored types, then connector types. Nothing is merged by key,
    // so a stored descriptor whose key equals a built-in one appears twice. Copying into an
    // ArrayList also gives the caller a modifiable list, unlike the fixed-size one built by
    // Arrays.asList.
    List<TypeDescriptor> typeDescriptors = new ArrayList<>();
    typeDescriptors.addAll(systemTypeDescriptors());
    typeDescriptors.addAll(userDefinedTypeDescriptors);
    typeDescriptors.addAll(connectorDefinedTypeDescriptors);

    return typeDescriptors;
  }

  /**
   * Fills a null plural from the singular name: a descriptor named "Invoice" with no plural ends
   * up with the plural "Invoice". A descriptor whose plural is already set, even to an empty
   * string, is left alone.
   */
  private void setNamePluralIfNotSet(List<TypeDescriptor> userDefinedTypeDescriptors) {
    userDefinedTypeDescriptors.stream()
            .filter(descriptor -> descriptor.getNamePlural() == null)
            .forEach(descriptor -> descriptor.setNamePlural(descriptor.getName()));
  }

  /**
   * Builds new descriptor objects on every call, with i18n called again for each label, so changes
   * a caller makes to one response's descriptors don't carry over to later calls.
   */
  private List<TypeDescriptor> systemTypeDescriptors() {
    // Primitive types carry no fields, and money is a composite of a numeric amount and the shared
    // currency choice. The types marked with reference() list the properties reachable from them.
    // Some of those properties point at other reference types: a file's owner is a user id, and an
    // email's attachments are a list of file ids.
    List<TypeDescriptor> typeDescriptors = Arrays.asList(
        // Primatives
        new TypeDescriptor()
          .key("text")
          .name(i18n("Text"))
          .namePlural(i18n("Text")),
        new TypeDescriptor()
          .key("boolean")
          .name(i18n("Yes/No Checkbox"))
          .namePlural(i18n("Yes/No Checkboxes")),
        new TypeDescriptor()
          .key("choice")
          .name(i18n("Choice"))
          .namePlural(i18n("Choices")),
        new TypeDescriptor()
          .key("number")
          .name(i18n("Number"))
          .namePlural(i18n("Numbers")),
        new TypeDescriptor()
          .key("link")
          .name(i18n("Link"))
          .namePlural(i18n("Links")),
        new TypeDescriptor()
          .key("emailAddress")
          .name(i18n("Email address"))
          .namePlural(i18n("Email addresses")),
        new TypeDescriptor()
          .key("date")
          .name(i18n("Date"))
          .namePlural(i18n("Dates")), 
        new TypeDescriptor()
          .key("money")
          .name(i18n("Money"))
          .namePlural(i18n("Money"))
          .field(new TypeDescriptorField().key("amount").name(i18n("Amount")).type(NumberType.INSTANCE))
          .field(new TypeDescriptorField().key("currency").name(i18n("Currency")).type(CURRENCY_TYPE)),
          new TypeDescriptor()
          .key("list")
          .name(i18n("List"))
          .namePlural(i18n("Lists")),
        // Variables
        new TypeDescriptor()
          .key("oid")
          .name(i18n("ID"))
          .namePlural(i18n("IDs")),
        
        // Systems types
        new TypeDescriptor()
          .key("fileId")
          .name(i18n("File"))
          .namePlural(i18n("Files"))
          .reference()
          .field(new TypeDescriptorField().key("id").name(i18n("ID")).type(ObjectIdType.INSTANCE))
          .field(new TypeDescriptorField().key("name").name(i18n("File name")).type(TextType.INSTANCE))
          .field(new TypeDescriptorField().key("contentType").name(i18n("Content type")).type(TextType.INSTANCE))
          .field(new TypeDescriptorField().key("ownerId").name(i18n("Owner")).type(UserIdType.INSTANCE)),
        new TypeDescriptor()
          .key("userId")
          .name(i18n("User"))
          .namePlural(i18n("Users"))
          .reference()
          .field(new TypeDescriptorField().key("id").name(i18n("ID")).type(ObjectIdType.INSTANCE))
          .field(new TypeDescriptorField().key("emailAddress").name(i18n("Email address")).type(EmailAddressType.INSTANCE))
          .field(new TypeDescriptorField().key("firstName").name(i18n("First name")).type(TextType.INSTANCE))
          .field(new TypeDescriptorField().key("lastName").name(i18n("Last name")).type(TextType.INSTANCE)),
        new TypeDescriptor()
          .key("groupId")
          .name(i18n("Group"))
          .namePlural(i18n("Groups"))
          .reference()
          .field(new TypeDescriptorField().key("id").name(i18n("ID")).type(ObjectIdType.INSTANCE))
          .field(new TypeDescriptorField().key("name").name(i18n("Name")).type(TextType.INSTANCE)),
        new TypeDescriptor()
          .key("emailId")
          .name(i18n("Email"))
          .namePlural(i18n("Emails"))
          .reference()
          .field(new TypeDescriptorField().key("id").name(i18n("ID")).type(ObjectIdType.INSTANCE))
          .field(new TypeDescriptorField().key("from").name(i18n("From")).type(new ListType(EmailAddressType.INSTANCE)))
          .field(new TypeDescriptorField().key("fromName").name(i18n("From name")).type(TextType.INSTANCE))
          .field(new TypeDescriptorField().key("to").name(i18n("To")).type(new ListType(EmailAddressType.INSTANCE)))
          .field(new TypeDescriptorField().key("cc").name(i18n("Cc")).type(new ListType(EmailAddressType.INSTANCE)))
          .field(new TypeDescriptorField().key("replyTo").name(i18n("Reply to")).type(new ListType(EmailAddressType.INSTANCE)))
          .field(new TypeDescriptorField().key("subject").name(i18n("Subject")).type(TextType.INSTANCE))
          .field(new TypeDescriptorField().key("bodyText").name(i18n("Body text")).type(new ListType(new TextType().multiLine())))
          .field(new TypeDescriptorField().key("bodyHtml").name(i18n("Body HTML")).type(new ListType(new TextType().multiLine())))
          .field(new TypeDescriptorField().key("attachmentIds").name(i18n("Attachments")).type(new ListType(FileIdType.INSTANCE))),
        new TypeDescriptor()
          .key("caseId")
          .name(i18n("Case"))
          .namePlural(i18n("Cases"))
          .reference()
          .field(new TypeDescriptorField().key("id").name(i18n("ID")).type(ObjectIdType.INSTANCE))
          .field(new TypeDescriptorField().key("name").name(i18n("Name")).type(TextType.INSTANCE))
          .field(new TypeDescriptorField().key("caseNumber").name(i18n("Number")).type(NumberType.INSTANCE))
          .field(new TypeDescriptorField().key("creatorId").name(i18n("Creator")).type(UserIdType.INSTANCE))
          .field(new TypeDescriptorField().key("createTime").name(i18n("Start date")).type(DateType.DATETIME))
          .field(new TypeDescriptorField().key("closeTime").name(i18n("End date")).type(DateType.DATETIME))
          .field(new TypeDescriptorField().key("dueDate").name(i18n("Due date")).type(DateType.DATETIME))
          .field(new TypeDescriptorField().key("link").name(i18n("Link")).type(LinkType.INSTANCE))
          .field(new TypeDescriptorField().key("comments").name(i18n("Comments")).type(new ListType(new TextType().multiLine())))
    );
    // A fixed-size list from Arrays.asList; its only caller just copies it with addAll.
    return typeDescriptors;
  }

}
