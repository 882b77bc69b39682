/*
 * Holds the shared hasNext/next state machine for the tape iterators, with subclasses supplying
 * hasNext0, reset0 and close0. INITIAL means hasNext0 has not been asked for the current position.
 * PENDING means its answer is cached in mHasNextResult. FINISHED means iteration ran past the end.
 * Creation and dispose report to Disposables, so every instance should be disposed.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;

import java.io.IOException;
import java.util.NoSuchElementException;

public abstract class BaseIterator implements Disposable {

  protected enum STATE {
    INITIAL,
    PENDING,
    FINISHED
  }

  /**
   * Example: a fresh iterator is INITIAL, hasNext moves it to PENDING with a cached true, and
   * iterateNext moves it back to INITIAL so the next hasNext queries hasNext0 again.
   */
  protected STATE mState = STATE.INITIAL;
  protected boolean mHasNextResult;

  protected BaseIterator() {
    Disposables.markCreated(this);
  }

  /**
   * Uses the cached hasNext answer if there is one. Once exhausted, it sets FINISHED and throws,
   * and every later call throws immediately until reset, close or dispose.
   */
  public void iterateNext() {
    if (mState == STATE.FINISHED) {
      throw new NoSuchElementException();
    }

    if (hasNext()) {
      setInitialState();
      return;
    }

    finishIteration();
    throw new NoSuchElementException();
  }

  /**
   * Repeated calls without an advance call hasNext0 only once. In FINISHED state this returns
   * false without querying the subclass.
   */
  public boolean hasNext() {
    if (mState != STATE.INITIAL) {
      return mHasNextResult;
    } else {
      mState = STATE.PENDING;
      mHasNextResult = hasNext0();
      return mHasNextResult;
    }
  }

  /**
   * Clears the state machine before reset0, so the next hasNext asks the subclass afresh.
   */
  public void reset() {
    cleanState();
    reset0();
  }

  public void close() throws IOException {
    cleanState();
    close0();
  }

  @Override
  public void dispose() {
    cleanState();
    dispose0();
    Disposables.markReleased(this);
  }

  private void finishIteration() {
    mHasNextResult = false;
    mState = STATE.FINISHED;
  }

  protected void cleanState() {
    setInitialState();
  }

  protected void setInitialState() {
    mState = STATE.INITIAL;
  }

  /**
   * Disposal defaults to a reset; subclasses holding resources override this.
   */
  protected void dispose0() {
    reset0();
  }

  protected abstract void reset0();

  protected abstract boolean hasNext0();

  protected abstract void close0() throws IOException;
}
