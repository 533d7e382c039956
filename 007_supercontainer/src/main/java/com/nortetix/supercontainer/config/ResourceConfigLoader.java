package com.nortetix.supercontainer.config;

/**
 * Looks up which configuration applies to each resource, based on the resource's id
 *
 */
public interface ResourceConfigLoader {
    ResourceConfig scan( String resourceId );
}
