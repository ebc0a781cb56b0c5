// Stand-in for Owl, which no registry serves: only what this project calls.
package org.apache.hadoop.owl.protocol;

public class OwlLoaderInfo {
}
