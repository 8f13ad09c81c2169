/*
 * One-method interface whose createTask returns a Task to its caller.
 */
package unnamed;

public interface TaskProvider {
   Task createTask();
}
