/*
 * Builds once, when the class loads, a read-only map from feature key to Trigger class by scanning
 * two packages on the class path. It hands out a new instance of the first mapped trigger whose
 * feature the license cache lists. Each candidate class is instantiated once during the scan just
 * to read its feature.
 */
package com.zenretor.product.triggers;

import com.zenretor.model.license.FeatureCache;
import com.zenretor.model.license.FeatureComponent;
import com.zenretor.workflow.api.workflow.Trigger;
import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Triggers {

  private final static Logger log = LoggerFactory.getLogger(Triggers.class);

  /**
   * Written only by the static initializer and unmodifiable afterwards.
   */
  private static Map<String, Class<? extends Trigger>> triggers;

  static {
    try {
      ClassPath path = ClassPath.from(Triggers.class.getClassLoader());
      Map<String, Class<? extends Trigger>> temp = new HashMap<String, Class<? extends Trigger>>();

      /* get all classes from relevant packages */
      Set<ClassPath.ClassInfo> classInfos = new HashSet<ClassPath.ClassInfo>(path.getTopLevelClasses("com.zenretor.product.triggers"));
      classInfos.addAll(path.getTopLevelClasses("com.zenretor.model.service.zenvolor"));

      /* get all triggers from list of class infos and map them according to their feature keys */
      for (ClassPath.ClassInfo info : classInfos) {
        Class<?> clazz = info.load();
        // Skips the Trigger type itself. Classes that cannot be instantiated, such as abstract
        // ones or those lacking a no-arg constructor, fail below and are logged and skipped.
        if (clazz != Trigger.class && Trigger.class.isAssignableFrom(clazz)) {
          try {
            Trigger trigger = (Trigger) clazz.newInstance();
            if (trigger instanceof FeatureComponent && ((FeatureComponent)trigger).getFeature() != null) {
              // If two triggers report the same feature, the one seen later in the HashSet's
              // unspecified order wins.
              temp.put(((FeatureComponent)trigger).getFeature(), (Class<? extends Trigger>) clazz);
            }
          } catch (Exception e) {
            log.error("Trigger creation failed for " + clazz.getName() + ": " + e.getMessage(), e);
          }
        }
      }

      triggers = Collections.unmodifiableMap(temp);

    } catch (IOException e) {
      // A failed class path scan makes class initialization fail, so every later use of Triggers
      // throws.
      throw new RuntimeException("Couldn't initialize triggers.", e);
    }
  }

  public static Trigger getFirstAvailableTrigger(final FeatureCache cache) {
    // Which trigger is first depends on the iteration order of the set the cache returns.
    Set<String> triggerFeatures = cache.getFeatureKeysByCategory("trigger");
    if (!triggerFeatures.isEmpty()) {
      for (String feature : triggerFeatures) {
        Class<? extends Trigger> clazz = triggers.get(feature);
        if (clazz != null) {
          try {
            // If creation fails, the error is logged and the loop moves on to the next feature;
            // null is returned when none succeeds.
            return (Trigger) clazz.newInstance();
          } catch (Exception e) {
            log.error("Trigger creation failed for " + clazz.getName() + ": " + e.getMessage(), e);
          }
        }
      }
    }
    return null;
  }

}
