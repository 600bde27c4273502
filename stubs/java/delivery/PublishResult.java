/* Stand-in for the broker host's outcome of a publish to a client: the project only passes it on. */
package delivery;

public class PublishResult {
}
