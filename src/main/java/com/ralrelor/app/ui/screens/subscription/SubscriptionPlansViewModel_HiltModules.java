package com.ralrelor.app.ui.screens.subscription;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SubscriptionPlansViewModel_HiltModules {
  private SubscriptionPlansViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Registers SubscriptionPlansViewModel in the ViewModel map under its class key. The KeyModule
     * entry must use the identical key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SubscriptionPlansViewModel.class)
    public abstract ViewModel binds(SubscriptionPlansViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same class key to the key map. The provided value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(SubscriptionPlansViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
