package com.syrotor.partner;

/**
 * Keeps the parent menu of the menu action that is currently running on this thread.
 */
final class MenuNavigation {

  record Parent(String title, Runnable restore) {}

  private final ThreadLocal<Parent> current = new ThreadLocal<>();

  Parent parent() { return current.get(); }

  /**
   * Sets the given parent while the action runs, then puts back the outer one, so nested choices
   * unwind correctly. An exception from the action still restores it.
   */
  void choose(Parent menu, Runnable action) {
    Parent previous = current.get();
    current.set(menu);
    try {
      action.run();
    } finally {
      // Removing the entry instead of storing null leaves nothing behind on reused threads.
      if (previous == null) current.remove();
      else current.set(previous);
    }
  }
}
