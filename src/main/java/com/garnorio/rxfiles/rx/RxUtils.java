package com.garnorio.rxfiles.rx;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Collection of general utilities for working with observables and related
 * asynchronous operations. This class is final and pseudo-static.
 */
public final class RxUtils {

  private RxUtils() {
    /* no-op */
  }

  /**
   * Apply (map) the value to a sequence of functions.
   */
  public static <T, R> Observable<R> apply(@Nullable final T value, Observable<Func1<T, R>> functions) {
    // Each emitted function is called with the same value, which may be null.
    return functions.map(new Func1<Func1<T, R>, R>() {

      @Override
      public R call(Func1<T, R> f) {
        return f.call(value);
      }
    });
  }

  /**
   * Wraps a nullable item into an observable; a {@code null} value yields an
   * empty observable.
   */
  public static <T> Observable<T> ofNullable(@Nullable T value) {
    // A null value gives an empty observable, never an emission of null.
    if (value != null) return Observable.just(value);
    return Observable.empty();
  }

  /**
   * Returns a function that simply returns its input.
   */
  public static <T> Func1<T, T> identity() {
    return new Func1<T, T>() {
      @Override
      public T call(T o) {
        return o;
      }
    };
  }

  /**
   * Create a transformer operator that performs the identity function.
   */
  public static <T> Observable.Transformer<T, T> noop() {
    return new Observable.Transformer<T, T>() {

      @Override
      public Observable<T> call(Observable<T> t) {
        return t;
      }
    };
  }

  /**
   * Create a function that always returns {@code true}.
   */
  public static <T> Func1<T, Boolean> alwaysTrue() {
    // A new instance is built on each call; the argument is ignored, so a null is fine.
    return new Func1<T, Boolean>() {

      @Override
      public Boolean call(T t) {
        return Boolean.TRUE;
      }
    };
  }

  /**
   * Wraps close as an action, so it can run as a cleanup callback.
   */
  public static Action0 close(final AutoCloseable closeable) {
    Preconditions.checkNotNull(closeable);
    return new Action0() {

      @Override
      public void call() {
        try {
          // Any exception from close is swallowed, so cleanup never fails the calling sequence.
          closeable.close();
        } catch (Exception e) {
          // ignore
        }
      }
    };
  }
}
