/*
 * An insertion-ordered map from string keys to NodeValue entries.
 */
package com.github.mustachejava.util;

import java.util.LinkedHashMap;

public class Node extends LinkedHashMap<String, NodeValue> {

  private static final long serialVersionUID = -2422097207608914172L;

}
