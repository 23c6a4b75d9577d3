/*
 * Contract for checking a login and password hash and returning the matching user.
 */
package com.zenretor.controllers;

import com.zenretor.model.User;

public interface AuthenticationProvider {
  
  User authenticateAndGetUser(String login, String passwordHash);

}
