/*
 * Builds a ProfileViewModel for Dagger's Factory interface from three providers: a user
 * repository, the Application and a theme manager. The constructor only stores the providers, and
 * they are read only inside get(), so the dependencies are resolved on each request.
 */
package com.ralrelor.app.ui.screens.profile;

import android.app.Application;

import com.ralrelor.app.data.repository.UserRepository;
import com.ralrelor.app.ui.theme.ThemeManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<ThemeManager> themeManagerProvider;

  public ProfileViewModel_Factory(Provider<UserRepository> userRepositoryProvider,
      Provider<Application> applicationProvider, Provider<ThemeManager> themeManagerProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
    this.applicationProvider = applicationProvider;
    this.themeManagerProvider = themeManagerProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Each call asks every provider again and constructs a fresh view model; whether the
    // dependencies themselves are shared depends on how each provider is bound.
    return newInstance(userRepositoryProvider.get(), applicationProvider.get(), themeManagerProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<UserRepository> userRepositoryProvider,
      Provider<Application> applicationProvider, Provider<ThemeManager> themeManagerProvider) {
    return new ProfileViewModel_Factory(userRepositoryProvider, applicationProvider, themeManagerProvider);
  }

  /**
   * Lets a caller that already holds the three dependencies build the view model without
   * providers; argument order follows the ProfileViewModel constructor.
   */
  public static ProfileViewModel newInstance(UserRepository userRepository, Application application,
      ThemeManager themeManager) {
    return new ProfileViewModel(userRepository, application, themeManager);
  }
}
