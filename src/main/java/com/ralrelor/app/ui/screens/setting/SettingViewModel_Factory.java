/*
 * Supplies SettingViewModel instances to Dagger by combining a settings repository, a theme
 * manager and a Context. Construction only stores the three providers, and nothing is resolved
 * until get() runs.
 */
package com.ralrelor.app.ui.screens.setting;

import android.content.Context;

import com.ralrelor.app.data.repository.SettingsRepository;
import com.ralrelor.app.ui.theme.ThemeManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingViewModel_Factory implements Factory<SettingViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ThemeManager> themeManagerProvider;

  /**
   * Typed as plain Context; newInstance passes whatever this provider returns as the view model's
   * appContext argument.
   */
  private final Provider<Context> appContextProvider;

  public SettingViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ThemeManager> themeManagerProvider, Provider<Context> appContextProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.themeManagerProvider = themeManagerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public SettingViewModel get() {
    // Providers are read in the same order as SettingViewModel's constructor parameters, and every
    // call yields a new view model.
    return newInstance(settingsRepositoryProvider.get(), themeManagerProvider.get(), appContextProvider.get());
  }

  /**
   * Gives the same result as the public constructor and takes the providers in the same order.
   */
  public static SettingViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ThemeManager> themeManagerProvider, Provider<Context> appContextProvider) {
    return new SettingViewModel_Factory(settingsRepositoryProvider, themeManagerProvider, appContextProvider);
  }

  public static SettingViewModel newInstance(SettingsRepository settingsRepository,
      ThemeManager themeManager, Context appContext) {
    return new SettingViewModel(settingsRepository, themeManager, appContext);
  }
}
