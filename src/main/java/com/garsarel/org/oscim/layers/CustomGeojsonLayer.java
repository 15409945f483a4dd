/*
 * An empty class with no members.
 */
package com.garsarel.org.oscim.layers;

public class CustomGeojsonLayer {
}
