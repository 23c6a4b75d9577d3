/*
 * Installed as a servlet filter, it wraps every request so that getRemoteUser returns a fixed
 * name. The name is read once in init and handed to RemoteUserRequest on each doFilter.
 */
package com.zenretor.sso;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This filter makes every request report the remote user
 * configured in the filter's init parameter remoteUser. */
public class FakeSingleSignOn implements Filter {
  
  public static final Logger log = LoggerFactory.getLogger(FakeSingleSignOn.class);
  
  private String remoteUser;
  
  public FakeSingleSignOn() {
  }

  @Override
  public void init(FilterConfig configuration) throws ServletException {
    // If the init parameter is absent, this is null and wrapped requests report no remote user.
    this.remoteUser = configuration.getInitParameter("remoteUser");
    log.debug("init "+remoteUser);
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
    throws IOException, ServletException {
    // Assumes HTTP requests, since a non-HTTP request fails the cast.
    chain.doFilter(new RemoteUserRequest((HttpServletRequest)request, remoteUser), response);
  }

  @Override
  public void destroy() {
  }
}
