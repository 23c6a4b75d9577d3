/*
 * Runs each command on the caller's thread before execute returns.
 */
package com.zenretor.model.timer;

import java.util.concurrent.Executor;

public class TestExecutor implements Executor {

  /** always synchronous*/
  @Override
  public void execute(Runnable command) {
    command.run();
  }

}
