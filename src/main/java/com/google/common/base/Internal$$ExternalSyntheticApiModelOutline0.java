/*
 * Static helpers: one returns a new Android TracingConfig.Builder, the other does nothing.
 */
package com.google.common.base;

import android.webkit.TracingConfig;

public final class Internal$$ExternalSyntheticApiModelOutline0 {

  public static void m_2() {}

  /**
   * Each call builds a separate builder, so callers never share configuration state.
   */
  public static TracingConfig.Builder m() {
    return new TracingConfig.Builder();
  }

}
