/*
 * Maps Google Drive file field names to translated display labels through one shared instance,
 * typed as "googleDriveFile".
 */
package com.zenretor.product.integration.google;

import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("googleDriveFile")
public class GoogleDriveFileType {

  public static final String OBJECTFIELD_TITLE = "title";
  public static final String OBJECTFIELD_DESCRIPTION = "description";
  public static final String OBJECTFIELD_KIND = "kind";

  public static final GoogleDriveFileType INSTANCE = new GoogleDriveFileType();

  /**
   * Six known names return the i18n form of their English label. Null, or any other name such as
   * "title", falls through and comes back unchanged and untranslated.
   */
  public String getFieldLabel(String fieldName) {
    if (fieldName!=null) {
      switch(fieldName) {
      case "webViewLink": return I18nUtil.i18n("Web view link");
      case "thumbnailLink": return I18nUtil.i18n("Thumbnail link");
      case "thumbnail": return I18nUtil.i18n("Thumbnail");
      case "mimeType": return I18nUtil.i18n("Mime type");
      case "downloadUrl": return I18nUtil.i18n("Download URL");
      case "fileSize": return I18nUtil.i18n("File size");
      }
    }
    return fieldName;
  }

  /**
   * The same "googleDrive" key is also used as the service key by the Google activities.
   */
  protected String getServiceKey() {
    return "googleDrive";
  }
}
