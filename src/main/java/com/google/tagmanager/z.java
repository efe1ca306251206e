/*
 * Implements an ends-with string test under the ENDS_WITH function type name, ignoring the
 * parameter map.
 */
package com.google.tagmanager;

import com.google.analytics.containertag.common.FunctionType;
import com.google.analytics.midtier.proto.containertag.TypeSystem;

import java.util.Map;

class z extends cq {
  private static final String a = FunctionType.ENDS_WITH.toString();

  public z() {
    super(a);
  }

  @Override
  protected boolean a(String haystack, String needle, Map<String, TypeSystem.Value> paramMap) {
    // An empty needle matches any haystack.
    return haystack.endsWith(needle);
  }
}
