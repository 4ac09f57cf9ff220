// Stand-in for the library's executor role that ExecutorTask holds (R8-renamed); TaskExecutor is the one kind.
package task;

public interface RetryDispatcher {
}
