package com.ralrelor.app.ui.screens.splash;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SplashScreenViewModel_HiltModules {
  private SplashScreenViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Registers SplashScreenViewModel in the ViewModel map under its class key. The KeyModule
     * entry below must share that key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SplashScreenViewModel.class)
    public abstract ViewModel binds(SplashScreenViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same class key to the key map. The value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(SplashScreenViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
