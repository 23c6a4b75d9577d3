package com.zenretor.model.license;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lifecycle is build then read: add() works only while stopped, and every query method works only
 * after start(). Filtering returns a new cache that is already started.
 */
public class FeatureCache {

  // Helper class to gather a set of packages and types for a set of licenses.
  private static class TypesAndPackages {

    public Set<String> types;
    public Set<String> packages;


    public TypesAndPackages(Collection<License> licenses) {
      this.types = new HashSet<String>();
      this.packages = new HashSet<String>();

      if (licenses != null) {
        for (License l : licenses) {
          if (l.type != null) {
            types.add(l.type);
          }
          if (l.packages != null) {
            packages.addAll(l.packages);
          }
        }
      }
    }

  }

  /**
   * A feature is stored by reference in every index it belongs to, so one Feature can appear under
   * several categories, license types and packages.
   */
  private Map<String, Feature> byKey; // store all features by this key
  private Map<String, Map<String, Feature>> byCategory; // store all features per category
  private Map<String, Map<String, Feature>> byLicenseType; // store all features per license type
  private Map<String, Map<String, Feature>> byPackage; // store all features per package
  private boolean isRunning; // be true after #start() and false again after #stop()

  public FeatureCache() {
    byKey = new HashMap<>();
    byCategory = new HashMap<>();
    byLicenseType = new HashMap<>();
    byPackage = new HashMap<>();

    isRunning = false;
  }

  /**
   * Add the given feature to the cache. Silently ignore 'null' or features without a key.
   *
   * @param f The feature to be added. Is ignored, when null or key field is not set.
   */
  public void add(Feature f) {
    // Adding while running would change the maps under readers, so it is rejected rather than
    // ignored.
    if (isRunning) {
      throw new IllegalStateException("Features cannot be added to the FeatureCache when it is running.");
    }

    if (f == null || f.key == null) {
      return;
    }

    // A second feature with the same key replaces the first in byKey, but older entries under
    // other categories, types or packages are not removed.
    byKey.put(f.key, f);

    if (f.category != null) {
      if (!byCategory.containsKey(f.category)) {
        byCategory.put(f.category, new HashMap<String, Feature>());
      }

      byCategory.get(f.category).put(f.key, f);
    }

    if (f.licenseTypes != null) {
      for(String type : f.licenseTypes) {
        if (!byLicenseType.containsKey(type)) {
          byLicenseType.put(type, new HashMap<String, Feature>());
        }

        // A null entry in licenseTypes becomes a null map key, which HashMap accepts.
        byLicenseType.get(type).put(f.key, f);
      }
    }

    if (f.packages != null) {
      for(String pkg : f.packages) {
        if (!byPackage.containsKey(pkg)) {
          byPackage.put(pkg, new HashMap<String, Feature>());
        }

        byPackage.get(pkg).put(f.key, f);
      }
    }

  }

  /**
   * Adds all features in the collection to the cache.
   *
   * @param features A list of features to be added to the cache.
   */
  public void addAll(Collection<Feature> features) {
    if (features != null) {
      for(Feature feature : features) {
        add(feature);
      }
    }
  }

  /**
   * Set the cache to the ready state. While in this state, #hasFeature() and #getFeatures() can be used to access the cached features.
   * You cannot add features while the cache is ready.
   */
  public void start() {
    isRunning = true;
  }

  /**
   * Stopping allows further add() calls on this instance. Copies that were already returned by the
   * filter methods are not affected.
   */
  public void stop() {
    isRunning = false;
  }

  /**
   * Check if running state is set to true. If not, throw IllegalStateException.
   */
  private void checkRunning() {
    if (!isRunning) {
      throw new IllegalStateException("The FeatureCache is not running.");
    }
  }

  /**
   * Filters the cache the {@link License} and returns a new instance containing only Features where
   * either the type of the given {@link License} matches the {@link Feature}'s on of its licenseTypes,
   * or one of the given {@link License}'s packages is included in the {@link Feature}'s packages array.
   *
   * Might return a cache instance without any features.
   *
   * @param license The license to filter the cache for.
   * @return A FeatureCache which only contains these {@link Feature}s that are matched by the {@link License}.
   */
  public FeatureCache filterByLicense(License license) {
    checkRunning();


    // A null license gives a started, empty cache rather than an exception.
    if (license == null) {
      // create an empty list of features
      return filterByTypeAndPackages(null, null);
    }

    // Wrapping the single type in a list lets this share the collection-based filter. A null type
    // means no type matching, so only packages can select features.
    return filterByTypeAndPackages(license.type != null ? ImmutableList.of(license.type) : null, license.packages);
  }

  /**
   * Filters the cache using Features include the licenseTypes or packages from the given set of licenses.
   *
   * Filters the cache the {@link License} and returns a new instance containing only Features where
   * either the type of the given {@link License} matches the {@link Feature}'s on of its licenseTypes,
   * or one of the given {@link License}'s packages is included in the {@link Feature}'s packages array.
   *
   * Might return a cache instance without any features.
   *
   * @param licenses The list of licenses to filter the cache for.
   * @return A FeatureCache which only contains these {@link Feature}s that are matched by one of the {@link License}s.
   */
  public FeatureCache filterByLicenses(Collection<License> licenses) {
    // A null or empty collection of licenses gives empty sets, so the result is an empty running
    // cache.
    checkRunning();
    // split the list of licenses into one unique list of types and one unique list of packages of the licenses
    TypesAndPackages tap = new TypesAndPackages(licenses);

    // filter by the obtained lists.
    return filterByTypeAndPackages(tap.types, tap.packages);
  }

  /**
   * Filters the cache the given set of licenseTypes and Packages and returns a new instance
   * containing only Features where either on of the given types matches one of the {@link Feature}'s licenseTypes,
   * or one of the given packages is included in the {@link Feature}'s packages array.
   *
   * Might return a cache instance without any features.
   *
   * @param types The list of types to compare the Feature against.
   * @param packages The list of packages to compare the {@link Feature}'s packages array against.
   * @return A FeatureCache which contains all {@link Feature}s which match one of the given types or packages.
   */
  public FeatureCache filterByTypesAndPackages(Collection<String> types, Collection<String> packages) {
    checkRunning();
    return filterByTypeAndPackages(types,packages);
  }

  /**
   * Internal method for filtering by types and packages, without checking the running state.
   */
  private FeatureCache filterByTypeAndPackages(Collection<String> types, Collection<String> packages) {
    // Features are deduplicated through a HashSet, so one feature matched by both a type and a
    // package is added once. The copy rebuilds all indexes from the features themselves, so its
    // category index covers every category of each feature, not just the matched ones.
    FeatureCache copy = new FeatureCache();

    // add all features by type
    Set<Feature> features = new HashSet<>();

    // for each type, add all featuers related by that type
    if (types != null) {
      for(String type : types) {
        if (byLicenseType.containsKey(type)) {
          features.addAll(byLicenseType.get(type).values());
        }
      }
    }

    // for each package, add all features related to that package
    if (packages != null) {
      for (String pkg : packages) {
        if (byPackage.containsKey(pkg)) {
          features.addAll(byPackage.get(pkg).values());
        }
      }
    }

    for (Feature feature : features) {
      copy.add(feature);
    }

    copy.start();

    return copy;
  }

  /**
   * 'Sanity check' to verify that the given feature key is part of the cache.
   *
   * @param key The key of the feature to check, can be null.
   * @return True if the feature is included in the current cache, or when key is null. False otherwise.
   */
  public boolean hasFeature(String key) {
    checkRunning();

    // A null key counts as present, so callers that pass no key are not blocked.
    if (key == null)
      return true;

    return byKey.containsKey(key);
  }

  /**
   * Returns all features currently in the cache.
   * While the cache is 'running', only a limited set of operations can be called and the cache cannot be changed.
   *
   * @return A list of features currently in the cache.
   */
  public List<Feature> getFeatures() {
    checkRunning();
    return new ArrayList<>(byKey.values());
  }

  public Set<String> getFeatureKeys() {
    checkRunning();
    // Returns the live key set of the index, not a copy, so callers' changes would affect the
    // cache.
    return byKey.keySet();
  }

  public Feature getFeatureByKey(String key) {
    checkRunning();
    return byKey.get(key);
  }

  public Set<String> getFeatureKeysByCategory(String cat) {
    checkRunning();

    if (byCategory.containsKey(cat))
      return byCategory.get(cat).keySet();

    return new HashSet<>();
  }

  public Set<Feature> getFeaturesByCategory(String cat) {
    checkRunning();

    if (byCategory.containsKey(cat))
      return new HashSet<Feature>(byCategory.get(cat).values());

    return new HashSet<>();
  }

}
