/*
 * Supplies SubscriptionPlansViewModel to Dagger, pairing a user repository and the ApiService with
 * a theme manager. The providers are captured at construction and read only when get() is called,
 * which then delegates construction to newInstance.
 */
package com.ralrelor.app.ui.screens.subscription;

import com.ralrelor.app.data.api.ApiService;
import com.ralrelor.app.data.repository.UserRepository;
import com.ralrelor.app.ui.theme.ThemeManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionPlansViewModel_Factory implements Factory<SubscriptionPlansViewModel> {
  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<ThemeManager> themeManagerProvider;

  public SubscriptionPlansViewModel_Factory(Provider<UserRepository> userRepositoryProvider,
      Provider<ApiService> apiServiceProvider, Provider<ThemeManager> themeManagerProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.themeManagerProvider = themeManagerProvider;
  }

  @Override
  public SubscriptionPlansViewModel get() {
    // Every call produces a separate view model instance; the three providers are queried in the
    // order the constructor expects.
    return newInstance(userRepositoryProvider.get(), apiServiceProvider.get(), themeManagerProvider.get());
  }

  public static SubscriptionPlansViewModel_Factory create(
      Provider<UserRepository> userRepositoryProvider, Provider<ApiService> apiServiceProvider,
      Provider<ThemeManager> themeManagerProvider) {
    return new SubscriptionPlansViewModel_Factory(userRepositoryProvider, apiServiceProvider, themeManagerProvider);
  }

  /**
   * Builds the view model directly, with no provider lookups; the parameter order must stay
   * aligned with the SubscriptionPlansViewModel constructor, since get() relies on it.
   */
  public static SubscriptionPlansViewModel newInstance(UserRepository userRepository,
      ApiService apiService, ThemeManager themeManager) {
    return new SubscriptionPlansViewModel(userRepository, apiService, themeManager);
  }
}
