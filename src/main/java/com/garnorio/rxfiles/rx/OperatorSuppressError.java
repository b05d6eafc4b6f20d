/*
 * An RxJava operator that turns chosen upstream errors into normal completion. An error that
 * matches the predicate is given to the onError action, and then the downstream subscriber gets
 * onCompleted. Any other error is forwarded unchanged. Values and completion pass straight
 * through.
 */
package com.garnorio.rxfiles.rx;

import com.google.common.base.Preconditions;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class OperatorSuppressError<T> implements Observable.Operator<T, T> {

  private final Func1<Throwable, Boolean> predicate;
  private final Action1<? super Throwable> onError;

  public OperatorSuppressError(Func1<Throwable, Boolean> predicate, Action1<? super Throwable> onError) {
    this.predicate = Preconditions.checkNotNull(predicate);
    this.onError = Preconditions.checkNotNull(onError);
  }

  /**
   * Suppresses every error, since RxUtils.alwaysTrue() accepts any throwable.
   */
  public OperatorSuppressError(Action1<Throwable> onError) {
    this(RxUtils.alwaysTrue(), onError);
  }

  @Override
  public Subscriber<? super T> call(Subscriber<? super T> subscriber) {
    // Passing subscriber to the constructor shares its subscription list, so unsubscribing
    // downstream also unsubscribes upstream.
    return new Subscriber<T>(subscriber) {

      @Override
      public void onError(Throwable e) {
        if (predicate.call(e)) {
          onError.call(e);
          // note that we send a completed signal when the
          // error was suppressed
          subscriber.onCompleted();
        } else {
          subscriber.onError(e);
        }
      }

      @Override
      public void onNext(T t) {
        subscriber.onNext(t);
      }

      @Override
      public void onCompleted() {
        subscriber.onCompleted();
      }

    };
  }

}
