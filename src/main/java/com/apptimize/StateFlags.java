/*
 * Turns three setting values into three booleans at construction; each flag is true only when its
 * setting equals ENABLED, so a null or any other value gives false.
 */
package com.apptimize;

class StateFlags {

  /**
   * Each setting is DISABLED, so every flag is false.
   */
  public static StateFlags defaults() {
    return new StateFlags(ModeSetting.DISABLED, ToggleSetting.DISABLED, OptionSetting.DISABLED);
  }
  final boolean isModeEnabled;
  final boolean isToggleEnabled;
  final boolean isOptionEnabled;

  public StateFlags(ModeSetting modeSetting, ToggleSetting toggleSetting, OptionSetting optionSetting) {
    this.isModeEnabled = modeSetting == ModeSetting.ENABLED;
    this.isToggleEnabled = toggleSetting == ToggleSetting.ENABLED;
    this.isOptionEnabled = optionSetting == OptionSetting.ENABLED;
  }

}
