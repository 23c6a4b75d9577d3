/*
 * Holds a Google Drive OAuth account, typed as "googleDrive". The fluent setters hand off to the
 * parent and return this subtype, so chained calls keep it. Only the email is treated as
 * restricted.
 */
package com.zenretor.product.integration.google;

import com.zenretor.model.service.OauthAccount;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("googleDrive")
public class GoogleDriveAccount extends OauthAccount {

	@Override
	public GoogleDriveAccount email(String email) {
		super.email(email);
		return this;
	}
	
	@Override
	public GoogleDriveAccount accessToken(String accessToken) {
		super.accessToken(accessToken);
		return this;
	}

	@Override
	public GoogleDriveAccount refreshToken(String refreshToken) {
		super.refreshToken(refreshToken);
		return this;
	}
	
	@Override
	protected void removeRestrictedInformation() {
	  email = null;
	}
}
