package com.ralrelor.app.ui.screens.subscription;

import dagger.internal.Factory;

/**
 * Supplies the boxed true value for the SubscriptionPlansViewModel key entry.
 */
public final class SubscriptionPlansViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Always returns the single shared instance. The holder class creates it lazily on first access.
   */
  public static SubscriptionPlansViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SubscriptionPlansViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SubscriptionPlansViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SubscriptionPlansViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
