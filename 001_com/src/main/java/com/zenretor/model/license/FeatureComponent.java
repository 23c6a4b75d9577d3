package com.zenretor.model.license;

/**
 * An interface whose implementation allows to map one or more features to the component that implements they key
 */
public interface FeatureComponent {

    /**
     * A key representing a feature from for example {@link License #packages} or {@link Feature}
     * @see Feature
     * @see License
     */
    public String getFeature();
}
