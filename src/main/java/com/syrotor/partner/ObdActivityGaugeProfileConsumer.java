/*
 * Captures a gauge-profile context so a menu callback needs only the chosen action number: the
 * constructor stores the activity, action labels, preferences, key prefix, default names and
 * profile index, and accept forwards all of them with the received Integer to
 * ObdActivity.runGaugeProfileAction.
 */
package com.syrotor.partner;

import android.content.SharedPreferences;

import java.util.function.Consumer;

public final class ObdActivityGaugeProfileConsumer implements Consumer<Integer> {

  public final ObdActivity activity;
  public final String[] actions;
  public final SharedPreferences preferences;
  public final String prefix;
  public final String[] defaultNames;
  public final int index;

  public ObdActivityGaugeProfileConsumer(ObdActivity activity, String[] actions, SharedPreferences preferences, String prefix, String[] defaultNames, int index) {
    this.activity = activity;
    this.actions = actions;
    this.preferences = preferences;
    this.prefix = prefix;
    this.defaultNames = defaultNames;
    this.index = index;
  }

  @Override
  public final void accept(Integer action) {
    activity.runGaugeProfileAction(actions, preferences, prefix, defaultNames, index, action);
  }

}
