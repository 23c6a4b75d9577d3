/*
 * Scans the class path once, when the class loads, for top-level classes in two package trees and
 * exposes them in ALL; an IOException during the scan makes class initialization fail.
 */
package com.zenretor.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ModelClasses {

  private static ClassPath classPath = null;
  
  public static Set<ClassPath.ClassInfo> ALL = new HashSet<>();
  
  static {
    try {
      classPath = ClassPath.from(ModelClasses.class.getClassLoader());
      scanPackageRecursive("com.zenretor.model");
      scanPackageRecursive("com.zenretor.product.integration");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Merges the package's classes into a new immutable set and replaces ALL with it, so repeated
   * scans add up and a caller holding the earlier set keeps its old snapshot.
   */
  public static void scanPackageRecursive(String packageName) {
    Set<ClassPath.ClassInfo> newClassInfos = new HashSet<>();
    newClassInfos.addAll(ALL);
    newClassInfos.addAll(classPath.getTopLevelClassesRecursive(packageName));
    ALL = ImmutableSet.copyOf(newClassInfos);
  }

}
