package com.syrotor.partner;

import android.content.SharedPreferences;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.util.function.Consumer;

/**
 * Captures one gauge-profile choice and passes it on when accept runs. The arrays are stored as
 * passed, not copied, so later changes to them show through.
 */
@LambdaMethod(
    holder = "Lcom/syrotor/partner/ObdActivity;",
    method = "lambda$showGaugeProfiles$82",
    proto = "([Ljava/lang/String;Landroid/content/SharedPreferences;Ljava/lang/String;[Ljava/lang/String;ILjava/lang/Integer;)V")
@SynthesizedClassV2(
    kind = 19,
    versionHash = "9aaf5f34c4c84da429ef7f8f6217a1817876f2618cfcf539aba3d7d5a0c703e0",
    apiLevel = -2)
public final class ObdActivityGaugeProfileConsumer implements Consumer {

  public final /* synthetic */ ObdActivity activity;
  public final /* synthetic */ String[] names;
  public final /* synthetic */ SharedPreferences preferences;
  public final /* synthetic */ String key;
  public final /* synthetic */ String[] values;
  public final /* synthetic */ int index;

  public /* synthetic */ ObdActivityGaugeProfileConsumer(ObdActivity activity, String[] names, SharedPreferences preferences, String key, String[] values, int index) {
    this.activity = activity;
    this.names = names;
    this.preferences = preferences;
    this.key = key;
    this.values = values;
    this.index = index;
  }

  @Override
  public final void accept(Object obj) {
    // The argument must be an Integer or null. Any other type throws ClassCastException here.
    ObdActivity.$r8$lambda$Pi3Xy_WgGkemfzLg9a1pQK6xsws(activity, names, preferences, key, values, index, (Integer) obj);
  }

}
