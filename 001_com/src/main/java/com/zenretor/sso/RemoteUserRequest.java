/*
 * Wraps a request so getRemoteUser returns the given name, while every other call goes to the
 * wrapped request.
 */
package com.zenretor.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RemoteUserRequest extends HttpServletRequestWrapper {

  private String remoteUser;

  public RemoteUserRequest(HttpServletRequest request, String remoteUser) {
    super( request );
    this.remoteUser = remoteUser;
  }

  @Override
  public String getRemoteUser() {
    return remoteUser;
  }
}
