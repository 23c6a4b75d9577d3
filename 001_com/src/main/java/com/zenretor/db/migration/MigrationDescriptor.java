/*
 * Class annotation kept at runtime that carries a migration's version and flags; DefaultMigration
 * reads it in its constructor and rejects classes without it.
 */
package com.zenretor.db.migration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MigrationDescriptor {

  int version();

  boolean enabled() default true;

  boolean runAlways() default false;

  SystemMode systemMode() default SystemMode.ALL;

  public enum SystemMode {
    ALL, ONPREMISE, NOT_ONPREMISE
  }
}
