/*
 * Creates SplashScreenViewModel objects for Dagger from four dependencies: a Context, the user and
 * broadcast repositories, and a theme manager. The factory keeps only providers, so each get()
 * resolves all four at call time. It then hands them, in constructor order, to newInstance, which
 * performs the actual construction. create() and the public constructor are interchangeable ways
 * to build the factory itself.
 */
package com.ralrelor.app.ui.screens.splash;

import android.content.Context;

import com.ralrelor.app.data.repository.BroadcastRepository;
import com.ralrelor.app.data.repository.UserRepository;
import com.ralrelor.app.ui.theme.ThemeManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SplashScreenViewModel_Factory implements Factory<SplashScreenViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<BroadcastRepository> broadcastRepositoryProvider;

  private final Provider<ThemeManager> themeManagerProvider;

  public SplashScreenViewModel_Factory(Provider<Context> contextProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<BroadcastRepository> broadcastRepositoryProvider,
      Provider<ThemeManager> themeManagerProvider) {
    this.contextProvider = contextProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.broadcastRepositoryProvider = broadcastRepositoryProvider;
    this.themeManagerProvider = themeManagerProvider;
  }

  @Override
  public SplashScreenViewModel get() {
    // Providers are evaluated left to right in argument order, context first and theme manager
    // last; an exception from any of them stops the call before the view model exists.
    return newInstance(contextProvider.get(), userRepositoryProvider.get(), broadcastRepositoryProvider.get(), themeManagerProvider.get());
  }

  public static SplashScreenViewModel_Factory create(Provider<Context> contextProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<BroadcastRepository> broadcastRepositoryProvider,
      Provider<ThemeManager> themeManagerProvider) {
    return new SplashScreenViewModel_Factory(contextProvider, userRepositoryProvider, broadcastRepositoryProvider, themeManagerProvider);
  }

  /**
   * Accepts already-resolved dependencies, so it can build the view model without going through
   * any provider.
   */
  public static SplashScreenViewModel newInstance(Context context, UserRepository userRepository,
      BroadcastRepository broadcastRepository, ThemeManager themeManager) {
    return new SplashScreenViewModel(context, userRepository, broadcastRepository, themeManager);
  }
}
