/* Stand-in for the broker host's publish executor (its delivery path): only the task type the project implements. */
package delivery;

public class PublishExecutor {

    /** A delivery step the executor runs. */
    public interface Task {

        void execute();
    }
}
