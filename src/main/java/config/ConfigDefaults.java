/*
 * Defines the string keys for the program's tunable settings and one immutable map from each key
 * to its default value, with every default held as a string. The keys are compile-time String
 * constants. buildDefaultValues runs once during class initialization and its result is stored in
 * DEFAULT_VALUES. A caller looks up a key constant in that map and parses the returned text into
 * the number, boolean or text it needs. Four defaults depend on the processor count the JVM
 * reports when the map is built, so they can differ from machine to machine.
 */
package config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

/**
 * Configuration property names and their default values.
 */
public class ConfigDefaults {
    // Configuration property name constants
    public static final String PLUGIN_THREAD_POOL_SIZE = "plugin.thread-pool.size";
    /**
     * DEFAULT_VALUES matches keys by exact string equality, so the dots, hyphens and underscores
     * inside a key are part of it: "plugin.thread-pool.keep-alive.seconds" and
     * "plugin.thread-pool.keep.alive.seconds" would be two different keys. These are compile-time
     * constants, so Java copies their text into every class that refers to them. A changed key
     * string reaches those classes only when they are recompiled.
     */
    public static final String PLUGIN_THREAD_POOL_KEEP_ALIVE_SECONDS = "plugin.thread-pool.keep-alive.seconds";
    /**
     * Boolean defaults are stored as the words "true" or "false", because the map's value type is
     * String. Turning the text into a boolean is left to the reader. If the reader uses
     * Boolean.parseBoolean, any text other than a case-insensitive "true" gives false.
     */
    public static final String PLUGIN_GET_PUBLISH_PAYLOAD_LAZY = "plugin.get-publish-payload-lazy";

    /**
     * Its default is computed, not fixed: twice the processor count the JVM reports when
     * buildDefaultValues runs. For example, a machine that reports 8 processors gets "16".
     * MQTT_EVENT_EXECUTOR_THREAD_COUNT, SINGLE_WRITER_THREAD_POOL_SIZE and
     * PAYLOAD_PERSISTENCE_CLEANUP_THREADS use the same rule.
     */
    public static final String CALLBACK_THREAD_POOL_SIZE_MAXIMUM = "callback.thread-pool.size.maximum";
    public static final String CALLBACK_THREAD_POOL_KEEP_ALIVE_SECONDS = "callback.thread-pool.keep-alive.seconds";

    public static final String PLUGIN_AUTHENTICATION_NEED_ALL_PLUGINS_TO_RETURN_TRUE = "plugin.authentication.need-all-plugins-to-return-true";

    /**
     * The grace period defaults to "2000" and the timeout to "300". Nothing in this class ties the
     * two together or states their units, so read the code that consumes them before changing
     * either.
     */
    public static final String PERSISTENCE_SHUTDOWN_GRACE_PERIOD = "persistence.shutdown.grace-period";
    public static final String PERSISTENCE_SHUTDOWN_TIMEOUT = "persistence.shutdown.timeout";
    /**
     * This key is declared among the persistence keys but gets its default ("3") in the MQTT block
     * of buildDefaultValues. Where a constant is declared has no effect on the map.
     */
    public static final String MQTT_INFLIGHT_PARALLEL_TOPIC_COUNT =  "mqtt.inflight.parallel.topic.count";

    /**
     * Defaults to "64", the same number as PAYLOAD_PERSISTENCE_BUCKET_COUNT. They are separate
     * keys with separate entries, so overriding one leaves the other at 64.
     */
    public static final String PERSISTENCE_BUCKET_COUNT = "persistence.bucket.count";
    /**
     * This key and the next use underscores on both sides of the dot, unlike the hyphenated plugin
     * and callback keys. Callers should use the constant rather than retyping the text.
     */
    public static final String SINGLE_WRITER_THREAD_POOL_SIZE = "single_writer.thread_pool_size";
    public static final String SINGLE_WRITER_CREDITS_PER_EXECUTION = "single_writer.credits_per_execution";

    /**
     * With the defaults, 500 retries spaced 100 apart add up to 500 × 100 = 50000 in the
     * interval's unit, if each retry waits one interval. Raising either value lengthens that worst
     * case in proportion.
     */
    public static final String PERSISTENCE_CLOSE_RETRY_MAX_RETRIES = "persistence.close.retry.max_retries";
    public static final String PERSISTENCE_CLOSE_RETRY_INTERVAL = "persistence.close.retry.interval";

    public static final String PERSISTENCE_CLIENT_SESSION_EXECUTOR_SIZE = "persistence.client-session.executor.size";
    public static final String PERSISTENCE_CLIENT_SESSION_EXECUTOR_TIMEOUT = "persistence.client-session.executor.timeout";

    /**
     * All three TTL minimums default to "10". Each has its own key, so overriding one leaves the
     * other two unchanged.
     */
    public static final String PERSISTENCE_CLIENT_SESSION_TTL_MIN_VALUE = "persistence.client-session.ttl.min_value";
    public static final String PERSISTENCE_MESSAGE_TTL_MIN_VALUE = "persistence.message.ttl.min_value";
    public static final String PERSISTENCE_RETAINED_MESSAGE_TTL_MIN_VALUE = "persistence.retained-message.ttl.min_value";

    /**
     * The default "10240" is 10 × 1024.
     */
    public static final String PERSISTENCE_CONNECTION_ATTRIBUTE_VALUE_MAX_SIZE = "persistence.connection-attribute.value.max_size";

    public static final String PAYLOAD_CACHE_DURATION = "payload_cache.duration";
    public static final String PAYLOAD_CACHE_SIZE = "payload_cache.size";
    public static final String PAYLOAD_CACHE_CONCURRENCY_LEVEL = "payload_cache.concurrency_level";
    /**
     * The cleanup schedule defaults to "250" and the cleanup delay to "2000". Like every
     * payload_persistence key here, these use underscores after the dot.
     */
    public static final String PAYLOAD_PERSISTENCE_CLEANUP_SCHEDULE = "payload_persistence.cleanup_schedule";
    public static final String PAYLOAD_PERSISTENCE_CLEANUP_DELAY = "payload_persistence.cleanup_delay";
    public static final String PAYLOAD_PERSISTENCE_BUCKET_COUNT = "payload_persistence.bucket_count";
    public static final String PAYLOAD_PERSISTENCE_CLEANUP_THREADS = "payload_persistence.cleanup_threads";
    public static final String PAYLOAD_PERSISTENCE_SUSPECTED_CHECK_SCHEDULE = "payload_persistence.suspected_check.schedule";
    public static final String PAYLOAD_PERSISTENCE_LOG_STACKTRACE = "payload_persistence.log.stacktrace";
    /**
     * Periodic reference-count verification defaults to "false", but its delay still has a default
     * of "150". Turning the flag on therefore already has a delay value to read.
     */
    public static final String PAYLOAD_PERSISTENCE_VERIFY_REFERENCE_COUNT_PERIODICALLY = "payload_persistence.verify_reference_count_periodically";
    public static final String PAYLOAD_PERSISTENCE_REFERENCE_COUNT_VERIFICATION_DELAY = "payload_persistence.reference_count_verification_delay";

    public static final String WEBINTERFACE_DEFAULT_DATA_STORE_ENABLED = "webinterface.default.data.store.enabled";
    public static final String WEBINTERFACE_DEFAULT_PORT = "webinterface.default.port";
    public static final String WEBINTERFACE_DEFAULT_BIND_ADDRESS = "webinterface.default.bind.address";
    public static final String WEBINTERFACE_PRODUCTION_MODE = "webinterface.production.mode";
    public static final String WEBINTERFACE_LEGACY_PROPERTY_TO_STRING = "webinterface.legacy.property.to.string";

    /**
     * Idle-session closing defaults to "true", with an idle timeout of "14400".
     */
    public static final String WEBINTERFACE_CLOSE_IDLE_SESSIONS = "webinterface.close.idle.sessions";
    public static final String WEBINTERFACE_IDLE_SESSION_TIMEOUT = "webinterface.idle.session.timeout";
    public static final String WEBINTERFACE_SECURE_SCHEME = "webinterface.secure.scheme";
    /**
     * The buffer and header sizes default to powers of two: 32768 (32 × 1024) for the output
     * buffer and 8192 (8 × 1024) for request and response headers.
     */
    public static final String WEBINTERFACE_SECURE_OUTPUT_BUFFER_SIZE = "webinterface.secure.output.buffer.size";
    public static final String WEBINTERFACE_SECURE_REQUEST_HEADER_SIZE = "webinterface.secure.request.header.size";
    public static final String WEBINTERFACE_SECURE_RESPONSE_HEADER_SIZE = "webinterface.secure.response.header.size";
    public static final String WEBINTERFACE_SECURE_SEND_SERVER_VERSION = "webinterface.secure.send.server.version";
    public static final String WEBINTERFACE_SECURE_SEND_DATE_HEADER = "webinterface.secure.send.date.header";
    /**
     * The default user name is "admin".
     */
    public static final String WEBINTERFACE_DEFAULT_USER_NAME = "webinterface.default.user.name";
    public static final String WEBINTERFACE_DEFAULT_USER_PASSWORD = "webinterface.default.user.password";

    /**
     * The thread-pool maximum defaults to "2". The keep-alive key on the next line is spelled
     * "keep.alive" with a dot, while the plugin, callback and cluster keep-alive keys use
     * "keep-alive". Each must be looked up through its own constant.
     */
    public static final String WEBINTERFACE_THREAD_POOL_SIZE_MAXIMUM = "webinterface.thread-pool.size.maximum";
    public static final String WEBINTERFACE_THREAD_POOL_KEEP_ALIVE_SECONDS = "webinterface.thread-pool.keep.alive.seconds";

    /**
     * Every client persistence key is under "webinterface.clients.persistence.". The name defaults
     * to "webinterface-clients-session-persistence" and the GC type to the word "delete". Both are
     * plain text that the map hands back unchanged.
     */
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_NAME = "webinterface.clients.persistence.name";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_JMX = "webinterface.clients.persistence.environment.jmx";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_TYPE = "webinterface.clients.persistence.environment.gc.type";
    /**
     * The GC defaults are a deletion delay of "60000", a run period of "30000", a files interval
     * of "1" and a minimum age of "2".
     */
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_DELETION_DELAY = "webinterface.clients.persistence.environment.gc.deletion.delay";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_RUN_PERIOD = "webinterface.clients.persistence.environment.gc.run.period";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_FILES_INTERVAL = "webinterface.clients.persistence.environment.gc.files.interval";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_MIN_AGE = "webinterface.clients.persistence.environment.gc.min.age";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_SYNC_PERIOD = "webinterface.clients.persistence.environment.sync.period";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_DURABLE_WRITES = "webinterface.clients.persistence.environment.durable.writes";
    /**
     * The entity iterable cache defaults to size "1024", one thread and a direct value maximum of
     * "512". Statistics gathering and management both default to "false".
     */
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_SIZE = "webinterface.clients.persistence.entity.iterable.cache.size";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_THREAD_COUNT = "webinterface.clients.persistence.entity.iterable.cache.thread_count";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_DIRECT_VALUE_MAX_SIZE = "webinterface.clients.persistence.entity.iterable.cache.direct.value.max.size";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_GATHER_STATISTICS = "webinterface.clients.persistence.gather.statistics";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_MANAGEMENT = "webinterface.clients.persistence.management";
    public static final String WEBINTERFACE_CLIENTS_PERSISTENCE_MIN_DISK_SPACE = "webinterface.clients.persistence.min.disk.space";

    /**
     * Both license thresholds default to "30". In buildDefaultValues the two entries are put in
     * the reverse of their declaration order, which has no effect on lookup.
     */
    public static final String WEBINTERFACE_LICENSE_SUPPORT_EXPIRATION_THRESHOLD = "webinterface.license.support.expiration.threshold";
    public static final String WEBINTERFACE_LICENSE_EXPIRATION_THRESHOLD = "webinterface.license.expiration.threshold";

    public static final String WEBINTERFACE_DASHBOARD_METRICS_READ_DELAY = "webinterface.dashboard.metrics.read.delay";
    public static final String WEBINTERFACE_DASHBOARD_METRICS_WRITE_DELAY = "webinterface.dashboard.metrics.write.delay";
    public static final String WEBINTERFACE_DASHBOARD_ATTENTION_LOG_READ_DELAY = "webinterface.dashboard.attention_log.read.delay";
    public static final String WEBINTERFACE_DASHBOARD_ATTENTION_LOG_WRITE_DELAY = "webinterface.dashboard.attention_log.write.delay";
    /**
     * The tab view and the full graph have the same defaults: at most 360 plots at an interval of
     * 10000. If plots are spaced one interval apart, 360 of them cover 360 × 10000 = 3600000 in
     * the interval's unit.
     */
    public static final String WEBINTERFACE_DASHBOARD_TAB_PLOT_COUNT_MAX = "webinterface.dashboard.tab.plot_count_max";
    public static final String WEBINTERFACE_DASHBOARD_TAB_PLOT_INTERVAL = "webinterface.dashboard.tab.plot_interval";
    public static final String WEBINTERFACE_DASHBOARD_FULL_GRAPH_PLOT_COUNT_MAX = "webinterface.dashboard.full_graph.plot_count_max";
    public static final String WEBINTERFACE_DASHBOARD_FULL_GRAPH_PLOT_INTERVAL = "webinterface.dashboard.full_graph.plot_interval";
    /**
     * These constants leave WEBINTERFACE out of their Java names, but their key strings still
     * start with "webinterface.local.dropped.message.". The group and client map maximums default
     * to "100" and the total map maximum to "360".
     */
    public static final String LOCAL_DROPPED_MESSAGE_GROUP_METRIC_MAP_MAX_SIZE = "webinterface.local.dropped.message.group.metric.map.max.size";
    public static final String LOCAL_DROPPED_MESSAGE_CLIENT_METRIC_MAP_MAX_SIZE = "webinterface.local.dropped.message.client.metric.map.max.size";
    public static final String LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_MAP_MAX_SIZE = "webinterface.local.dropped.message.total.metric.map.max.size";
    /**
     * The total metric's timestamp interval of "10000" and its map maximum of 360 give the same
     * 360 × 10000 = 3600000 product as the dashboard plots. The write and read scheduler delays
     * both default to "5000".
     */
    public static final String LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_TIMESTAMP_INTERVAL = "webinterface.local.dropped.message.total.metric.timestamp.interval";
    public static final String LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_WRITE_SCHEDULER_DELAY = "webinterface.local.dropped.message.total.metric.write.scheduler.delay";
    public static final String LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_READ_SCHEDULER_DELAY = "webinterface.local.dropped.message.total.metric.read.scheduler.delay";
    public static final String LOCAL_DROPPED_MESSAGE_METRIC_INITIAL_CLEAN_DELAY = "webinterface.local.dropped.message.metric.initial.clean.delay";
    public static final String LOCAL_DROPPED_MESSAGE_METRIC_CLEAN_DELAY = "webinterface.local.dropped.message.metric.clean.delay";

    /**
     * Trace recording defaults to an event-loop queue size of "10000", with payload logging set to
     * "false".
     */
    public static final String TRACE_RECORDING_EVENTLOOP_QUEUE_SIZE = "trace-recording.eventloop.queue.size";
    public static final String TRACE_RECORDING_LOG_PAYLOADS = "trace-recording.log.payloads";
    public static final String TRACE_RECORDING_FILE_SIZE = "trace-recording.file-size";

    /**
     * The shared subscription cache defaults to a duration of "360" and a probability of "90". The
     * probability is written as a whole number, so a reader must parse it as an integer, not as a
     * fraction.
     */
    public static final String SHARED_SUBSCRIPTION_CACHE_DURATION = "shared_subscription_cache.duration";
    public static final String SHARED_SUBSCRIPTION_CACHE_PROBABILITY = "shared_subscription_cache.probability";

    /**
     * The cleanup job defaults to schedule "4" and parallelism "1". Tombstone max age and offline
     * node max age both default to "18000". The vector clock ignore threshold of "14400" is below
     * that, and its schedule is "360".
     */
    public static final String CLEANUP_JOB_SCHEDULE = "cleanup_job.schedule";
    public static final String CLEANUP_JOB_PARALLELISM = "cleanup_job.parallelism";
    public static final String TOMBSTONE_MAX_AGE = "tombstone.max_age";
    public static final String VECTOR_CLOCK_IGNORE_THRESHOLD = "vector-clock.ignore-threshold";
    public static final String VECTOR_CLOCK_IGNORE_SCHEDULE = "vector-clock.ignore-schedule";
    public static final String OFFLINE_NODE_MAX_AGE = "offline-node.max-age";

    public static final String NETTY_EPOLL_ENABLED = "netty.epoll-enabled";

    /**
     * The keep-alive factor "1.5" and the three connect-throttling defaults of "2.0" are decimal
     * strings. They parse with Double.parseDouble or Float.parseFloat, while Integer.parseInt
     * throws NumberFormatException on them.
     */
    public static final String MQTT_CONNECTION_KEEP_ALIVE_FACTOR = "mqtt.connection.keep-alive.factor";
    public static final String MQTT_ALLOW_DOLLAR_TOPICS = "mqtt.allow-dollar-topics";
    public static final String MQTT_EVENT_EXECUTOR_THREAD_COUNT = "mqtt.event-executor-thread-count";

    public static final String CONNECT_THROTTLING_INFLIGHT_TO_QUEUE = "connect_throttling.inflight_to_queue";
    public static final String CONNECT_THROTTLING_TIMEOUT_FACTOR = "connect_throttling.timeout_factor";
    public static final String CONNECT_THROTTLING_FEEDBACK_TO_TIME_BETWEEN = "connect_throttling.feedback_to_time_between";

    public static final String EVENT_LOOP_GROUP_SHUTDOWN_TIMEOUT = "event-loop-group.shutdown.timeout";

    /**
     * QoS-zero message ordering and QoS-zero dropping both default to "true".
     */
    public static final String MESSAGE_ORDERING_QOS_ZERO = "message-ordering.qos.zero";
    public static final String DROP_MESSAGES_QOS_ZERO = "drop-messages.qos.zero";

    /**
     * Both lock sizes default to "8".
     */
    public static final String MESSAGE_ID_PRODUCER_LOCK_SIZE = "message-id-producer.lock.size";
    public static final String OUTGOING_MESSAGE_FLOW_IN_MEMORY_PERSISTENCE_LOCK_SIZE = "outgoing-message-flow.in-memory-persistence.lock.size";

    /**
     * The cluster timing defaults are: state request retry "2000", replication finished retry
     * "1000", connect timeout "10000" and default request timeout "5000".
     */
    public static final String CLUSTER_RETRY_INTERVAL_STATE_REQUEST = "cluster.retry_interval.state_request";
    public static final String CLUSTER_RETRY_INTERVAL_REPLICATION_FINISHED = "cluster.retry_interval.replication_finished";
    public static final String CLUSTER_CONNECT_TIMEOUT = "cluster.connect.timeout";
    public static final String CLUSTER_REQUEST_DEFAULT_TIMEOUT = "cluster.request.default_timeout";
    /**
     * The cluster pool defaults run from a minimum of "0" to a maximum of "8", with keep-alive
     * "30", and the scheduled pool size is "4". Keep the minimum at or below the maximum when
     * overriding.
     */
    public static final String CLUSTER_THREAD_POOL_KEEP_ALIVE_SECONDS = "cluster.thread-pool.keep-alive.seconds";
    public static final String CLUSTER_THREAD_POOL_SIZE_MINIMUM = "cluster.thread-pool.size.minimum";
    public static final String CLUSTER_THREAD_POOL_SIZE_MAXIMUM = "cluster.thread-pool.size.maximum";
    public static final String CLUSTER_THREAD_POOL_SCHEDULED_SIZE = "cluster.thread-pool.scheduled.size";
    /**
     * The request event bus pool defaults to a minimum of "0", a maximum of "4" and keep-alive
     * "30". Its maximum is half the main cluster pool's.
     */
    public static final String CLUSTER_REQUEST_EVENTBUS_THREAD_POOL_KEEP_ALIVE_SECONDS = "cluster.request-eventbus.thread-pool.keep-alive.seconds";
    public static final String CLUSTER_REQUEST_EVENTBUS_THREAD_POOL_SIZE_MINIMUM = "cluster.request-eventbus.thread-pool.size.minimum";
    public static final String CLUSTER_REQUEST_EVENTBUS_THREAD_POOL_SIZE_MAXIMUM = "cluster.request-eventbus.thread-pool.size.maximum";
    /**
     * The publish ID cache defaults to a size of "1000000" and a duration of "150".
     */
    public static final String CLUSTER_PUBLISH_ID_CACHE_DURATION = "cluster.publish_id_cache.duration";
    public static final String CLUSTER_PUBLISH_ID_CACHE_SIZE = "cluster.publish_id_cache.size";

    public static final String CLUSTER_MERGE_JOIN_LOG_INTERVAL = "cluster.merge-join.log-interval";

    /** The interval in milliseconds at which a node replicates each kind of data to the others. */
    public static final String CLUSTER_SYNC_SNAPSHOT_INTERVAL = "cluster.sync.snapshot.interval";
    /**
     * Join, leave, merge and drop share the snapshot default of "60000". Ping is the shortest at
     * "10000". State, view and health use "30000". The merge-join log interval above also defaults
     * to "10000".
     */
    public static final String CLUSTER_SYNC_JOIN_INTERVAL = "cluster.sync.join.interval";
    public static final String CLUSTER_SYNC_LEAVE_INTERVAL = "cluster.sync.leave.interval";
    public static final String CLUSTER_SYNC_MERGE_INTERVAL = "cluster.sync.merge.interval";
    public static final String CLUSTER_SYNC_DROP_INTERVAL = "cluster.sync.drop.interval";
    public static final String CLUSTER_SYNC_PING_INTERVAL = "cluster.sync.ping.interval";
    public static final String CLUSTER_SYNC_STATE_INTERVAL = "cluster.sync.state.interval";
    public static final String CLUSTER_SYNC_VIEW_INTERVAL = "cluster.sync.view.interval";
    public static final String CLUSTER_SYNC_HEALTH_INTERVAL = "cluster.sync.health.interval";

    /**
     * SSL reload defaults to enabled with an interval of "10". Native SSL on Windows defaults to
     * "false".
     */
    public static final String SSL_RELOAD_ENABLED = "ssl.reload_enabled";
    public static final String SSL_RELOAD_INTERVAL = "ssl.reload_interval";
    public static final String SSL_NATIVE_ON_WINDOWS = "ssl.native_on_windows";
    /**
     * The OCSP defaults are a request timeout of "30", nonce "true", up to "120" retries for
     * invalid responses, "15" between failed attempts, and SHA-256 digest "false".
     */
    public static final String SSL_NATIVE_OCSP_REQUEST_TIMEOUT = "ssl.native.ocsp.request.timeout";
    public static final String SSL_NATIVE_OCSP_REQUEST_NONCE = "ssl.native.ocsp.request.nonce";
    public static final String SSL_NATIVE_OCSP_REQUEST_MAX_RETRIES_INVALID = "ssl.native.ocsp.request.max.retries.invalid";
    public static final String SSL_NATIVE_OCSP_REQUEST_RETRY_FAIL_INTERVAL = "ssl.native.ocsp.request.retry.fail.interval";
    public static final String SSL_NATIVE_OCSP_DIGEST_SHA256 = "ssl.native.ocsp.digest.sha256";

    public static final String STARTUP_GC = "startup.gc";
    public static final String CLUSTER_DEBUG_ENABLED = "cluster.debug.enabled";
    public static final String CLUSTER_UDP_IP_TTL = "cluster.udp.ip_ttl";
    public static final String CLUSTER_UDP_TOS = "cluster.udp.tos";
    /**
     * All four UDP socket buffer sizes default to "50000000", the same as the TCP receive and send
     * buffers.
     */
    public static final String CLUSTER_UDP_UCAST_RECV_BUF_SIZE = "cluster.udp.ucast_recv_buf_size";
    public static final String CLUSTER_UDP_UCAST_SEND_BUF_SIZE = "cluster.udp.ucast_send_buf_size";
    public static final String CLUSTER_UDP_MCAST_RECV_BUF_SIZE = "cluster.udp.mcast_recv_buf_size";
    public static final String CLUSTER_UDP_MCAST_SEND_BUF_SIZE = "cluster.udp.mcast_send_buf_size";
    /**
     * The max bundle size of "64000" is larger than the "60000" set for
     * CLUSTER_UDP_FRAG2_FRAG_SIZE. The bundle timeout defaults to "30".
     */
    public static final String CLUSTER_UDP_MAX_BUNDLE_SIZE = "cluster.udp.max_bundle_size";
    public static final String CLUSTER_UDP_MAX_BUNDLE_TIMEOUT = "cluster.udp.max_bundle_timeout";
    /**
     * In the defaults, every min/max thread pair in the UDP group has the minimum at or below the
     * maximum: timer 2 to 4, regular pool 2 to 8, OOB pool 1 to 8. Overrides should keep that
     * order.
     */
    public static final String CLUSTER_UDP_TIMER_MIN_THREADS = "cluster.udp.timer_min_threads";
    public static final String CLUSTER_UDP_TIMER_MAX_THREADS = "cluster.udp.timer_max_threads";
    public static final String CLUSTER_UDP_TIMER_KEEP_ALIVE_TIME = "cluster.udp.timer_keep_alive_time";
    public static final String CLUSTER_UDP_TIMER_QUEUE_MAX_SIZE = "cluster.udp.timer_queue_max_size";
    public static final String CLUSTER_UDP_THREAD_POOL_ENABLED = "cluster.udp.thread_pool_enabled";
    public static final String CLUSTER_UDP_THREAD_POOL_MIN_THREADS = "cluster.udp.thread_pool_min_threads";
    public static final String CLUSTER_UDP_THREAD_POOL_MAX_THREADS = "cluster.udp.thread_pool_max_threads";
    public static final String CLUSTER_UDP_THREAD_POOL_KEEP_ALIVE_TIME = "cluster.udp.thread_pool_keep_alive_time";
    public static final String CLUSTER_UDP_THREAD_POOL_QUEUE_ENABLED = "cluster.udp.thread_pool_queue_enabled";
    public static final String CLUSTER_UDP_THREAD_POOL_QUEUE_MAX_SIZE = "cluster.udp.thread_pool_queue_max_size";
    /**
     * The OOB pool defaults to enabled with 1 to 8 threads. Its queue defaults to disabled, yet a
     * queue maximum of "500" is still supplied.
     */
    public static final String CLUSTER_UDP_OOB_THREAD_POOL_ENABLED = "cluster.udp.oob_thread_pool_enabled";
    public static final String CLUSTER_UDP_OOB_THREAD_POOL_MIN_THREADS = "cluster.udp.oob_thread_pool_min_threads";
    public static final String CLUSTER_UDP_OOB_THREAD_POOL_MAX_THREADS = "cluster.udp.oob_thread_pool_max_threads";
    public static final String CLUSTER_UDP_OOB_THREAD_POOL_KEEP_ALIVE_TIME = "cluster.udp.oob_thread_pool_keep_alive_time";
    public static final String CLUSTER_UDP_OOB_THREAD_POOL_QUEUE_ENABLED = "cluster.udp.oob_thread_pool_queue_enabled";
    public static final String CLUSTER_UDP_OOB_THREAD_POOL_QUEUE_MAX_SIZE = "cluster.udp.oob_thread_pool_queue_max_size";
    /**
     * Merge intervals default to a range of "10000" to "30000". The minimum should stay at or
     * below the maximum.
     */
    public static final String CLUSTER_UDP_MERGE3_MIN_INTERVAL = "cluster.udp.merge3.min_interval";
    public static final String CLUSTER_UDP_MERGE3_MAX_INTERVAL = "cluster.udp.merge3.max_interval";
    /**
     * The FD_SOCK start port and client bind port both default to "0", with a port range of "50"
     * and "3" tries.
     */
    public static final String CLUSTER_UDP_FD_SOCK_START_PORT = "cluster.udp.fd_sock.start_port";
    public static final String CLUSTER_UDP_FD_SOCK_CLIENT_BIND_PORT = "cluster.udp.fd_sock.client_bind_port";
    public static final String CLUSTER_UDP_FD_SOCK_PORT_RANGE = "cluster.udp.fd_sock.port_range";
    public static final String CLUSTER_UDP_FD_SOCK_NUM_TRIES = "cluster.udp.fd_sock.num_tries";
    public static final String CLUSTER_UDP_VERIFY_SUSPECT_TIMEOUT = "cluster.udp.verify_suspect.timeout";
    /**
     * The NACKACK2 retransmit table defaults to 100 rows of 2000 messages each, a product of
     * 200000. The retransmit interval is "500", the compaction time "30000" and the batch size
     * "500". Multicast retransmit is off and delivered messages are discarded.
     */
    public static final String CLUSTER_UDP_NACKACK2_XMIT_INTERVAL = "cluster.udp.nackack2.xmit_interval";
    public static final String CLUSTER_UDP_NACKACK2_XMIT_TABLE_NUM_ROWS = "cluster.udp.nackack2.xmit_table_num_rows";
    public static final String CLUSTER_UDP_NACKACK2_XMIT_TABLE_MSGS_PER_ROW = "cluster.udp.nackack2.xmit_table_msgs_per_row";
    public static final String CLUSTER_UDP_NACKACK2_XMIT_TABLE_MAX_COMPACTION_TIME = "cluster.udp.nackack2.xmit_table_max_compaction_time";
    public static final String CLUSTER_UDP_NACKACK2_MAX_MSG_BATCH_SIZE = "cluster.udp.nackack2.max_msg_batch_size";
    public static final String CLUSTER_UDP_NACKACK2_USE_MCAST_XMIT = "cluster.udp.nackack2.use_mcast_xmit";
    public static final String CLUSTER_UDP_NACKACK2_DISCARD_DELIVERED_MSGS = "cluster.udp.nackack2.discard_delivered_msgs";
    /**
     * UNICAST3 uses the same row count, per-row count (product 200000) and batch size "500" as
     * NACKACK2. Its compaction time is longer at "60000", and its connection expiry timeout
     * defaults to "0".
     */
    public static final String CLUSTER_UDP_UNICAST3_XMIT_INTERVAL = "cluster.udp.unicast3.xmit_interval";
    public static final String CLUSTER_UDP_UNICAST3_XMIT_TABLE_NUM_ROWS = "cluster.udp.unicast3.xmit_table_num_rows";
    public static final String CLUSTER_UDP_UNICAST3_XMIT_TABLE_MSGS_PER_ROW = "cluster.udp.unicast3.xmit_table_msgs_per_row";
    public static final String CLUSTER_UDP_UNICAST3_XMIT_TABLE_MAX_COMPACTION_TIME = "cluster.udp.unicast3.xmit_table_max_compaction_time";
    public static final String CLUSTER_UDP_UNICAST3_CONN_EXPIRY_TIMEOUT = "cluster.udp.unicast3.conn_expiry_timeout";
    public static final String CLUSTER_UDP_UNICAST3_MAX_MSG_BATCH_SIZE = "cluster.udp.unicast3.max_msg_batch_size";
    /**
     * The stability delay defaults to "1000", desired average gossip to "50000" and max bytes to
     * "40000000". The TCP group uses the same three values under its own keys.
     */
    public static final String CLUSTER_UDP_STABLE_STABILITY_DELAY = "cluster.udp.stable.stability_delay";
    public static final String CLUSTER_UDP_STABLE_DESIRED_AVG_GOSSIP = "cluster.udp.stable.desired_avg_gossip";
    public static final String CLUSTER_UDP_STABLE_MAX_BYTES = "cluster.udp.stable.max_bytes";
    public static final String CLUSTER_UDP_GMS_PRINT_LOCAL_ADDR = "cluster.udp.gms.print_local_addr";
    public static final String CLUSTER_UDP_GMS_JOIN_TIMEOUT = "cluster.udp.gms.join_timeout";
    public static final String CLUSTER_UDP_GMS_VIEW_BUNDLING = "cluster.udp.gms.view_bundling";
    /**
     * The flow-control thresholds of "0.4" are decimal strings. With max credits of "20000000",
     * the product is 0.4 × 20000000 = 8000000.
     */
    public static final String CLUSTER_UDP_UFC_MAX_CREDITS = "cluster.udp.ufc.max_credits";
    public static final String CLUSTER_UDP_UFC_MIN_THRESHOLD = "cluster.udp.ufc.min_threshold";
    public static final String CLUSTER_UDP_MFC_MAX_CREDITS = "cluster.udp.mfc.max_credits";
    public static final String CLUSTER_UDP_MFC_MIN_THRESHOLD = "cluster.udp.mfc.min_threshold";
    public static final String CLUSTER_UDP_FRAG2_FRAG_SIZE = "cluster.udp.frag2.frag_size";
    /**
     * The RSVP resend interval of "2000" fits exactly five times into its timeout of "10000".
     */
    public static final String CLUSTER_UDP_RSVP_RESEND_INTERVAL = "cluster.udp.rsvp.resend_interval";
    public static final String CLUSTER_UDP_RSVP_TIMEOUT = "cluster.udp.rsvp.timeout";
    /**
     * The TCP keys repeat many of the UDP settings (buffers, bundling, thread pools, merge,
     * FD_SOCK, stability, GMS) under "cluster.tcp.". Changing a UDP default does not touch its TCP
     * counterpart.
     */
    public static final String CLUSTER_TCP_RECV_BUF_SIZE = "cluster.tcp.recv_buf_size";
    public static final String CLUSTER_TCP_SEND_BUF_SIZE = "cluster.tcp.send_buf_size";
    public static final String CLUSTER_TCP_MAX_BUNDLE_SIZE = "cluster.tcp.max_bundle_size";
    public static final String CLUSTER_TCP_MAX_BUNDLE_TIMEOUT = "cluster.tcp.max_bundle_timeout";
    public static final String CLUSTER_TCP_USE_SEND_QUEUES = "cluster.tcp.use_send_queues";
    public static final String CLUSTER_TCP_SOCK_CONN_TIMEOUT = "cluster.tcp.sock_conn_timeout";
    /**
     * TCP timer threads default to 4 to 10, a wider range than UDP's 2 to 4. The socket connect
     * timeout above defaults to "300".
     */
    public static final String CLUSTER_TCP_TIMER_MIN_THREADS = "cluster.tcp.timer_min_threads";
    public static final String CLUSTER_TCP_TIMER_MAX_THREADS = "cluster.tcp.timer_max_threads";
    public static final String CLUSTER_TCP_TIMER_KEEP_ALIVE_TIME = "cluster.tcp.timer_keep_alive_time";
    public static final String CLUSTER_TCP_TIMER_QUEUE_MAX_SIZE = "cluster.tcp.timer_queue_max_size";
    public static final String CLUSTER_TCP_THREAD_POOL_ENABLED = "cluster.tcp.thread_pool_enabled";
    public static final String CLUSTER_TCP_THREAD_POOL_MIN_THREADS = "cluster.tcp.thread_pool_min_threads";
    public static final String CLUSTER_TCP_THREAD_POOL_MAX_THREADS = "cluster.tcp.thread_pool_max_threads";
    public static final String CLUSTER_TCP_THREAD_POOL_KEEP_ALIVE_TIME = "cluster.tcp.thread_pool_keep_alive_time";
    public static final String CLUSTER_TCP_THREAD_POOL_QUEUE_ENABLED = "cluster.tcp.thread_pool_queue_enabled";
    public static final String CLUSTER_TCP_THREAD_POOL_QUEUE_MAX_SIZE = "cluster.tcp.thread_pool_queue_max_size";
    public static final String CLUSTER_TCP_OOB_THREAD_POOL_ENABLED = "cluster.tcp.oob_thread_pool_enabled";
    public static final String CLUSTER_TCP_OOB_THREAD_POOL_MIN_THREADS = "cluster.tcp.oob_thread_pool_min_threads";
    public static final String CLUSTER_TCP_OOB_THREAD_POOL_MAX_THREADS = "cluster.tcp.oob_thread_pool_max_threads";
    public static final String CLUSTER_TCP_OOB_THREAD_POOL_KEEP_ALIVE_TIME = "cluster.tcp.oob_thread_pool_keep_alive_time";
    public static final String CLUSTER_TCP_OOB_THREAD_POOL_QUEUE_ENABLED = "cluster.tcp.oob_thread_pool_queue_enabled";
    public static final String CLUSTER_TCP_OOB_THREAD_POOL_QUEUE_MAX_SIZE = "cluster.tcp.oob_thread_pool_queue_max_size";
    public static final String CLUSTER_TCP_MERGE3_MIN_INTERVAL = "cluster.tcp.merge3.min_interval";
    public static final String CLUSTER_TCP_MERGE3_MAX_INTERVAL = "cluster.tcp.merge3.max_interval";
    /**
     * An FD timeout of "3000" with "3" max tries gives 3 × 3000 = 9000 if the tries run back to
     * back. The verify-suspect timeout of "1500" matches the UDP default.
     */
    public static final String CLUSTER_TCP_FD_TIMEOUT = "cluster.tcp.fd.timeout";
    public static final String CLUSTER_TCP_FD_MAX_TRIES = "cluster.tcp.fd.max_tries";
    public static final String CLUSTER_TCP_VERIFY_SUSPECT_TIMEOUT = "cluster.tcp.verify_suspect.timeout";
    public static final String CLUSTER_TCP_FD_SOCK_START_PORT = "cluster.tcp.fd_sock.start_port";
    public static final String CLUSTER_TCP_FD_SOCK_CLIENT_BIND_PORT = "cluster.tcp.fd_sock.client_bind_port";
    public static final String CLUSTER_TCP_FD_SOCK_PORT_RANGE = "cluster.tcp.fd_sock.port_range";
    public static final String CLUSTER_TCP_FD_SOCK_NUM_TRIES = "cluster.tcp.fd_sock.num_tries";
    public static final String CLUSTER_TCP_NAKACK2_USE_MCAST_XMIT = "cluster.tcp.nakack2.use_mcast_xmit";
    public static final String CLUSTER_TCP_NAKACK2_DISCARD_DELIVERED_MSGS = "cluster.tcp.nakack2.discard_delivered_msgs";
    public static final String CLUSTER_TCP_STABLE_STABILITY_DELAY = "cluster.tcp.stable.stability_delay";
    public static final String CLUSTER_TCP_STABLE_DESIRED_AVG_GOSSIP = "cluster.tcp.stable.desired_avg_gossip";
    public static final String CLUSTER_TCP_STABLE_MAX_BYTES = "cluster.tcp.stable.max_bytes";
    public static final String CLUSTER_TCP_GMS_PRINT_LOCAL_ADDR = "cluster.tcp.gms.print_local_addr";
    public static final String CLUSTER_TCP_GMS_JOIN_TIMEOUT = "cluster.tcp.gms.join_timeout";
    public static final String CLUSTER_TCP_GMS_VIEW_BUNDLING = "cluster.tcp.gms.view_bundling";
    public static final String CLUSTER_TCP_MFC_MAX_CREDITS = "cluster.tcp.mfc.max_credits";
    public static final String CLUSTER_TCP_MFC_MIN_THRESHOLD = "cluster.tcp.mfc.min_threshold";
    public static final String CLUSTER_TCP_FRAG2_FRAG_SIZE = "cluster.tcp.frag2.frag_size";
    public static final String CLUSTER_TCP_CLIENT_BIND_PORT_ENABLED = "cluster.tcp.client_bind_port.enabled";
    public static final String CLUSTER_TCP_BIND_ADDRESS = "cluster.tcp.bind_address";
    public static final String CLUSTER_TCP_BIND_PORT = "cluster.tcp.bind_port";
    /** The static member list, host[port] entries separated by commas. */
    public static final String CLUSTER_TCP_INITIAL_HOSTS = "cluster.tcp.initial_hosts";
    public static final String CLUSTER_S3_TIMEOUT = "cluster.s3.timeout";

    // Default values map
    public static final ImmutableMap<String, String> DEFAULT_VALUES = buildDefaultValues();

    /**
     * Builds the defaults by putting each key and its string value into a Guava
     * ImmutableMap.Builder, then calling build once at the end. Guava rejects a null key or value
     * with NullPointerException at put. build throws IllegalArgumentException when a key was put
     * twice, and that includes two constants that share the same text. DEFAULT_VALUES is
     * initialized from this method, so either error aborts class initialization with
     * ExceptionInInitializerError. The method is package-private so tests can call it, and each
     * call builds a new map and reads the processor count again.
     */
    @VisibleForTesting
    static ImmutableMap<String, String> buildDefaultValues() {
        // The builder keeps insertion order, so iterating DEFAULT_VALUES gives the keys in the
        // order of the put calls below, not in the order the constants are declared.
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();

        // Plugin thread pool defaults
        builder.put(PLUGIN_THREAD_POOL_SIZE, "5");
        builder.put(PLUGIN_THREAD_POOL_KEEP_ALIVE_SECONDS, "30");
        builder.put(PLUGIN_GET_PUBLISH_PAYLOAD_LAZY, "false");

        // Callback thread pool defaults
        builder.put(CALLBACK_THREAD_POOL_SIZE_MAXIMUM, Integer.toString(Runtime.getRuntime().availableProcessors() * 2));
        // The callback keep-alive default "30" is the same as the plugin, cluster and web
        // interface keep-alive defaults, but each one is a separate entry.
        builder.put(CALLBACK_THREAD_POOL_KEEP_ALIVE_SECONDS, "30");

        // Plugin authentication defaults
        builder.put(PLUGIN_AUTHENTICATION_NEED_ALL_PLUGINS_TO_RETURN_TRUE, "false");

        // MQTT defaults
        builder.put(MQTT_CONNECTION_KEEP_ALIVE_FACTOR, "1.5");
        builder.put(MQTT_ALLOW_DOLLAR_TOPICS, "false");
        builder.put(MQTT_EVENT_EXECUTOR_THREAD_COUNT, Integer.toString(Runtime.getRuntime().availableProcessors() * 2));
        builder.put(MQTT_INFLIGHT_PARALLEL_TOPIC_COUNT, "3");

        // Persistence defaults
        builder.put(PERSISTENCE_BUCKET_COUNT, "64");
        // The multiplication binds tighter than the string concatenation, so this is "" +
        // (processors × 2). For example, 6 processors give "12", not "62". The result matches the
        // Integer.toString form used for the other processor-based defaults.
        builder.put(SINGLE_WRITER_THREAD_POOL_SIZE, "" + Runtime.getRuntime().availableProcessors() * 2);
        builder.put(SINGLE_WRITER_CREDITS_PER_EXECUTION, "200");

        // Connect throttling defaults
        builder.put(CONNECT_THROTTLING_INFLIGHT_TO_QUEUE, "2.0");
        builder.put(CONNECT_THROTTLING_FEEDBACK_TO_TIME_BETWEEN, "2.0");
        builder.put(CONNECT_THROTTLING_TIMEOUT_FACTOR, "2.0");

        // Shutdown defaults
        builder.put(PERSISTENCE_SHUTDOWN_GRACE_PERIOD, "2000");
        builder.put(PERSISTENCE_SHUTDOWN_TIMEOUT, "300");

        // Message ordering defaults
        builder.put(MESSAGE_ORDERING_QOS_ZERO, "true");
        builder.put(DROP_MESSAGES_QOS_ZERO, "true");

        // Event loop defaults
        builder.put(EVENT_LOOP_GROUP_SHUTDOWN_TIMEOUT, "360");

        // Lock size defaults
        builder.put(OUTGOING_MESSAGE_FLOW_IN_MEMORY_PERSISTENCE_LOCK_SIZE, "8");
        builder.put(MESSAGE_ID_PRODUCER_LOCK_SIZE, "8");

        // Cluster defaults
        builder.put(CLUSTER_RETRY_INTERVAL_STATE_REQUEST, "2000");
        builder.put(CLUSTER_RETRY_INTERVAL_REPLICATION_FINISHED, "1000");
        builder.put(CLUSTER_REQUEST_DEFAULT_TIMEOUT, "5000");
        // The connect timeout default of 10000 is twice the default request timeout of 5000.
        builder.put(CLUSTER_CONNECT_TIMEOUT, "10000");

        // SSL defaults
        builder.put(SSL_RELOAD_ENABLED, "true");
        builder.put(SSL_RELOAD_INTERVAL, "10");
        builder.put(SSL_NATIVE_ON_WINDOWS, "false");
        builder.put(SSL_NATIVE_OCSP_REQUEST_TIMEOUT, "30");
        builder.put(SSL_NATIVE_OCSP_REQUEST_NONCE, "true");
        builder.put(SSL_NATIVE_OCSP_REQUEST_MAX_RETRIES_INVALID, "120");
        builder.put(SSL_NATIVE_OCSP_REQUEST_RETRY_FAIL_INTERVAL, "15");
        builder.put(SSL_NATIVE_OCSP_DIGEST_SHA256, "false");

        // Cluster thread pool defaults
        builder.put(CLUSTER_THREAD_POOL_KEEP_ALIVE_SECONDS, "30");
        builder.put(CLUSTER_THREAD_POOL_SIZE_MINIMUM, "0");
        // The maximum of "8" matches the UDP and TCP regular-pool maximums, but it is its own
        // entry.
        builder.put(CLUSTER_THREAD_POOL_SIZE_MAXIMUM, "8");

        // Persistence close retry defaults
        builder.put(PERSISTENCE_CLOSE_RETRY_MAX_RETRIES, "500");
        builder.put(PERSISTENCE_CLOSE_RETRY_INTERVAL, "100");

        // Persistence client session executor defaults
        builder.put(PERSISTENCE_CLIENT_SESSION_EXECUTOR_SIZE, "1");
        builder.put(PERSISTENCE_CLIENT_SESSION_EXECUTOR_TIMEOUT, "60");

        // Persistence TTL min value defaults
        builder.put(PERSISTENCE_CLIENT_SESSION_TTL_MIN_VALUE, "10");
        builder.put(PERSISTENCE_RETAINED_MESSAGE_TTL_MIN_VALUE, "10");
        builder.put(PERSISTENCE_MESSAGE_TTL_MIN_VALUE, "10");

        // Persistence connection attribute defaults
        builder.put(PERSISTENCE_CONNECTION_ATTRIBUTE_VALUE_MAX_SIZE, "10240");

        // Cluster scheduled thread pool defaults
        builder.put(CLUSTER_THREAD_POOL_SCHEDULED_SIZE, "4");

        // Cluster request eventbus thread pool defaults
        builder.put(CLUSTER_REQUEST_EVENTBUS_THREAD_POOL_KEEP_ALIVE_SECONDS, "30");
        builder.put(CLUSTER_REQUEST_EVENTBUS_THREAD_POOL_SIZE_MINIMUM, "0");
        // The maximum of "4" is half the cluster pool maximum set above.
        builder.put(CLUSTER_REQUEST_EVENTBUS_THREAD_POOL_SIZE_MAXIMUM, "4");

        // Cluster publish ID cache defaults
        builder.put(CLUSTER_PUBLISH_ID_CACHE_DURATION, "150");
        builder.put(CLUSTER_PUBLISH_ID_CACHE_SIZE, "1000000");

        // Cluster merge join log interval
        builder.put(CLUSTER_MERGE_JOIN_LOG_INTERVAL, "10000");

        // Cluster sync intervals
        builder.put(CLUSTER_SYNC_SNAPSHOT_INTERVAL, "60000");
        builder.put(CLUSTER_SYNC_JOIN_INTERVAL, "60000");
        builder.put(CLUSTER_SYNC_LEAVE_INTERVAL, "60000");
        builder.put(CLUSTER_SYNC_MERGE_INTERVAL, "60000");
        builder.put(CLUSTER_SYNC_DROP_INTERVAL, "60000");
        builder.put(CLUSTER_SYNC_PING_INTERVAL, "10000");
        builder.put(CLUSTER_SYNC_STATE_INTERVAL, "30000");
        builder.put(CLUSTER_SYNC_VIEW_INTERVAL, "30000");
        builder.put(CLUSTER_SYNC_HEALTH_INTERVAL, "30000");

        // Payload cache defaults
        builder.put(PAYLOAD_CACHE_DURATION, "1000");
        builder.put(PAYLOAD_CACHE_SIZE, "1000");
        builder.put(PAYLOAD_CACHE_CONCURRENCY_LEVEL, "16");
        builder.put(PAYLOAD_PERSISTENCE_CLEANUP_SCHEDULE, "250");
        builder.put(PAYLOAD_PERSISTENCE_CLEANUP_DELAY, "2000");
        // This is the fourth default computed from the processor count, for example "8" on a
        // machine that reports 4 processors.
        builder.put(PAYLOAD_PERSISTENCE_CLEANUP_THREADS, Integer.toString(Runtime.getRuntime().availableProcessors() * 2));
        builder.put(PAYLOAD_PERSISTENCE_BUCKET_COUNT, "64");
        builder.put(PAYLOAD_PERSISTENCE_VERIFY_REFERENCE_COUNT_PERIODICALLY, "false");
        builder.put(PAYLOAD_PERSISTENCE_REFERENCE_COUNT_VERIFICATION_DELAY, "150");
        builder.put(PAYLOAD_PERSISTENCE_SUSPECTED_CHECK_SCHEDULE, "3600");
        builder.put(PAYLOAD_PERSISTENCE_LOG_STACKTRACE, "false");

        // Shared subscription cache defaults
        builder.put(SHARED_SUBSCRIPTION_CACHE_DURATION, "360");
        builder.put(SHARED_SUBSCRIPTION_CACHE_PROBABILITY, "90");

        // Cleanup / tombstone / vector clock defaults
        builder.put(CLEANUP_JOB_SCHEDULE, "4");
        builder.put(CLEANUP_JOB_PARALLELISM, "1");
        builder.put(TOMBSTONE_MAX_AGE, "18000");
        builder.put(VECTOR_CLOCK_IGNORE_THRESHOLD, "14400");
        builder.put(VECTOR_CLOCK_IGNORE_SCHEDULE, "360");
        builder.put(OFFLINE_NODE_MAX_AGE, "18000");

        // Netty defaults
        builder.put(NETTY_EPOLL_ENABLED, "true");

        // Startup / GC defaults
        builder.put(STARTUP_GC, "true");

        // Web interface defaults
        builder.put(WEBINTERFACE_DEFAULT_DATA_STORE_ENABLED, "true");
        builder.put(WEBINTERFACE_DEFAULT_PORT, "8080");
        builder.put(WEBINTERFACE_DEFAULT_BIND_ADDRESS, "127.0.0.1");
        builder.put(WEBINTERFACE_PRODUCTION_MODE, "true");
        builder.put(WEBINTERFACE_LEGACY_PROPERTY_TO_STRING, "true");
        builder.put(WEBINTERFACE_CLOSE_IDLE_SESSIONS, "true");
        builder.put(WEBINTERFACE_IDLE_SESSION_TIMEOUT, "14400");

        builder.put(WEBINTERFACE_SECURE_SCHEME, "https");
        builder.put(WEBINTERFACE_SECURE_OUTPUT_BUFFER_SIZE, "32768");
        builder.put(WEBINTERFACE_SECURE_REQUEST_HEADER_SIZE, "8192");
        builder.put(WEBINTERFACE_SECURE_RESPONSE_HEADER_SIZE, "8192");
        builder.put(WEBINTERFACE_SECURE_SEND_SERVER_VERSION, "true");
        builder.put(WEBINTERFACE_SECURE_SEND_DATE_HEADER, "false");

        builder.put(WEBINTERFACE_DEFAULT_USER_NAME, "admin");
        // This class stores the password default exactly as written and never transforms or checks
        // it. The code that compares credentials decides what form the value must have.
        builder.put(WEBINTERFACE_DEFAULT_USER_PASSWORD, "a68d23045829634737a59e501d4086f9444c95f379fb0208ba5ccb485eb7c0d1");

        builder.put(WEBINTERFACE_THREAD_POOL_SIZE_MAXIMUM, "2");
        builder.put(WEBINTERFACE_THREAD_POOL_KEEP_ALIVE_SECONDS, "30");

        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_NAME, "webinterface-clients-session-persistence");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_JMX, "false");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_TYPE, "delete");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_DELETION_DELAY, "60000");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_RUN_PERIOD, "30000");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_FILES_INTERVAL, "1");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_GC_MIN_AGE, "2");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_SYNC_PERIOD, "1000");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENVIRONMENT_DURABLE_WRITES, "false");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_SIZE, "1024");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_THREAD_COUNT, "1");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_ENTITY_ITERABLE_CACHE_DIRECT_VALUE_MAX_SIZE, "512");

        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_GATHER_STATISTICS, "false");
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_MANAGEMENT, "false");
        // The default "2147483648" is 2^31, one more than Integer.MAX_VALUE. It must be parsed
        // with Long.parseLong or a wider type, because Integer.parseInt throws
        // NumberFormatException on it.
        builder.put(WEBINTERFACE_CLIENTS_PERSISTENCE_MIN_DISK_SPACE, "2147483648");

        builder.put(WEBINTERFACE_LICENSE_EXPIRATION_THRESHOLD, "30");
        builder.put(WEBINTERFACE_LICENSE_SUPPORT_EXPIRATION_THRESHOLD, "30");

        builder.put(WEBINTERFACE_DASHBOARD_METRICS_READ_DELAY, "5000");
        builder.put(WEBINTERFACE_DASHBOARD_METRICS_WRITE_DELAY, "5000");
        builder.put(WEBINTERFACE_DASHBOARD_ATTENTION_LOG_READ_DELAY, "5000");
        builder.put(WEBINTERFACE_DASHBOARD_ATTENTION_LOG_WRITE_DELAY, "5000");
        builder.put(WEBINTERFACE_DASHBOARD_TAB_PLOT_COUNT_MAX, "360");
        builder.put(WEBINTERFACE_DASHBOARD_TAB_PLOT_INTERVAL, "10000");
        builder.put(WEBINTERFACE_DASHBOARD_FULL_GRAPH_PLOT_COUNT_MAX, "360");
        builder.put(WEBINTERFACE_DASHBOARD_FULL_GRAPH_PLOT_INTERVAL, "10000");
        builder.put(LOCAL_DROPPED_MESSAGE_GROUP_METRIC_MAP_MAX_SIZE, "100");
        builder.put(LOCAL_DROPPED_MESSAGE_CLIENT_METRIC_MAP_MAX_SIZE, "100");
        builder.put(LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_MAP_MAX_SIZE, "360");
        builder.put(LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_TIMESTAMP_INTERVAL, "10000");
        builder.put(LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_WRITE_SCHEDULER_DELAY, "5000");
        builder.put(LOCAL_DROPPED_MESSAGE_TOTAL_METRIC_READ_SCHEDULER_DELAY, "5000");
        builder.put(LOCAL_DROPPED_MESSAGE_METRIC_INITIAL_CLEAN_DELAY, "345600000");
        // The initial clean delay of 345600000 is exactly four times this recurring delay of
        // 86400000.
        builder.put(LOCAL_DROPPED_MESSAGE_METRIC_CLEAN_DELAY, "86400000");

        // Trace recording defaults
        builder.put(TRACE_RECORDING_EVENTLOOP_QUEUE_SIZE, "10000");
        builder.put(TRACE_RECORDING_LOG_PAYLOADS, "false");
        // The default file size of 5242880 is 5 × 1024 × 1024.
        builder.put(TRACE_RECORDING_FILE_SIZE, "5242880");

        // UDP cluster defaults
        builder.put(CLUSTER_DEBUG_ENABLED, "false");
        builder.put(CLUSTER_UDP_IP_TTL, "4");
        builder.put(CLUSTER_UDP_TOS, "8");
        builder.put(CLUSTER_UDP_UCAST_RECV_BUF_SIZE, "50000000");
        builder.put(CLUSTER_UDP_UCAST_SEND_BUF_SIZE, "50000000");
        builder.put(CLUSTER_UDP_MCAST_RECV_BUF_SIZE, "50000000");
        builder.put(CLUSTER_UDP_MCAST_SEND_BUF_SIZE, "50000000");
        builder.put(CLUSTER_UDP_MAX_BUNDLE_SIZE, "64000");
        builder.put(CLUSTER_UDP_MAX_BUNDLE_TIMEOUT, "30");
        builder.put(CLUSTER_UDP_TIMER_MIN_THREADS, "2");
        builder.put(CLUSTER_UDP_TIMER_MAX_THREADS, "4");
        builder.put(CLUSTER_UDP_TIMER_KEEP_ALIVE_TIME, "3000");
        builder.put(CLUSTER_UDP_TIMER_QUEUE_MAX_SIZE, "500");
        builder.put(CLUSTER_UDP_THREAD_POOL_ENABLED, "true");
        builder.put(CLUSTER_UDP_THREAD_POOL_MIN_THREADS, "2");
        builder.put(CLUSTER_UDP_THREAD_POOL_MAX_THREADS, "8");
        builder.put(CLUSTER_UDP_THREAD_POOL_KEEP_ALIVE_TIME, "5000");
        builder.put(CLUSTER_UDP_THREAD_POOL_QUEUE_ENABLED, "true");
        builder.put(CLUSTER_UDP_THREAD_POOL_QUEUE_MAX_SIZE, "10000");
        builder.put(CLUSTER_UDP_OOB_THREAD_POOL_ENABLED, "true");
        builder.put(CLUSTER_UDP_OOB_THREAD_POOL_MIN_THREADS, "1");
        builder.put(CLUSTER_UDP_OOB_THREAD_POOL_MAX_THREADS, "8");
        builder.put(CLUSTER_UDP_OOB_THREAD_POOL_KEEP_ALIVE_TIME, "5000");
        builder.put(CLUSTER_UDP_OOB_THREAD_POOL_QUEUE_ENABLED, "false");
        builder.put(CLUSTER_UDP_OOB_THREAD_POOL_QUEUE_MAX_SIZE, "500");
        builder.put(CLUSTER_UDP_MERGE3_MIN_INTERVAL, "10000");
        builder.put(CLUSTER_UDP_MERGE3_MAX_INTERVAL, "30000");
        builder.put(CLUSTER_UDP_FD_SOCK_START_PORT, "0");
        builder.put(CLUSTER_UDP_FD_SOCK_CLIENT_BIND_PORT, "0");
        builder.put(CLUSTER_UDP_FD_SOCK_PORT_RANGE, "50");
        builder.put(CLUSTER_UDP_FD_SOCK_NUM_TRIES, "3");
        builder.put(CLUSTER_UDP_VERIFY_SUSPECT_TIMEOUT, "1500");
        builder.put(CLUSTER_UDP_NACKACK2_XMIT_INTERVAL, "500");
        builder.put(CLUSTER_UDP_NACKACK2_XMIT_TABLE_NUM_ROWS, "100");
        builder.put(CLUSTER_UDP_NACKACK2_XMIT_TABLE_MSGS_PER_ROW, "2000");
        builder.put(CLUSTER_UDP_NACKACK2_XMIT_TABLE_MAX_COMPACTION_TIME, "30000");
        builder.put(CLUSTER_UDP_NACKACK2_MAX_MSG_BATCH_SIZE, "500");
        builder.put(CLUSTER_UDP_NACKACK2_USE_MCAST_XMIT, "false");
        builder.put(CLUSTER_UDP_NACKACK2_DISCARD_DELIVERED_MSGS, "true");
        builder.put(CLUSTER_UDP_UNICAST3_XMIT_INTERVAL, "500");
        builder.put(CLUSTER_UDP_UNICAST3_XMIT_TABLE_NUM_ROWS, "100");
        builder.put(CLUSTER_UDP_UNICAST3_XMIT_TABLE_MSGS_PER_ROW, "2000");
        builder.put(CLUSTER_UDP_UNICAST3_XMIT_TABLE_MAX_COMPACTION_TIME, "60000");
        builder.put(CLUSTER_UDP_UNICAST3_CONN_EXPIRY_TIMEOUT, "0");
        builder.put(CLUSTER_UDP_UNICAST3_MAX_MSG_BATCH_SIZE, "500");
        builder.put(CLUSTER_UDP_STABLE_STABILITY_DELAY, "1000");
        builder.put(CLUSTER_UDP_STABLE_DESIRED_AVG_GOSSIP, "50000");
        builder.put(CLUSTER_UDP_STABLE_MAX_BYTES, "40000000");
        builder.put(CLUSTER_UDP_GMS_PRINT_LOCAL_ADDR, "false");
        builder.put(CLUSTER_UDP_GMS_JOIN_TIMEOUT, "2000");
        builder.put(CLUSTER_UDP_GMS_VIEW_BUNDLING, "true");
        builder.put(CLUSTER_UDP_UFC_MAX_CREDITS, "20000000");
        builder.put(CLUSTER_UDP_UFC_MIN_THRESHOLD, "0.4");
        builder.put(CLUSTER_UDP_MFC_MAX_CREDITS, "20000000");
        builder.put(CLUSTER_UDP_MFC_MIN_THRESHOLD, "0.4");
        builder.put(CLUSTER_UDP_FRAG2_FRAG_SIZE, "60000");
        builder.put(CLUSTER_UDP_RSVP_RESEND_INTERVAL, "2000");
        builder.put(CLUSTER_UDP_RSVP_TIMEOUT, "10000");

        // TCP cluster defaults
        builder.put(CLUSTER_TCP_RECV_BUF_SIZE, "50000000");
        builder.put(CLUSTER_TCP_SEND_BUF_SIZE, "50000000");
        builder.put(CLUSTER_TCP_MAX_BUNDLE_SIZE, "64000");
        builder.put(CLUSTER_TCP_MAX_BUNDLE_TIMEOUT, "30");
        builder.put(CLUSTER_TCP_USE_SEND_QUEUES, "true");
        builder.put(CLUSTER_TCP_SOCK_CONN_TIMEOUT, "300");
        builder.put(CLUSTER_TCP_TIMER_MIN_THREADS, "4");
        builder.put(CLUSTER_TCP_TIMER_MAX_THREADS, "10");
        builder.put(CLUSTER_TCP_TIMER_KEEP_ALIVE_TIME, "3000");
        builder.put(CLUSTER_TCP_TIMER_QUEUE_MAX_SIZE, "500");
        builder.put(CLUSTER_TCP_THREAD_POOL_ENABLED, "true");
        builder.put(CLUSTER_TCP_THREAD_POOL_MIN_THREADS, "2");
        builder.put(CLUSTER_TCP_THREAD_POOL_MAX_THREADS, "8");
        builder.put(CLUSTER_TCP_THREAD_POOL_KEEP_ALIVE_TIME, "5000");
        builder.put(CLUSTER_TCP_THREAD_POOL_QUEUE_ENABLED, "true");
        builder.put(CLUSTER_TCP_THREAD_POOL_QUEUE_MAX_SIZE, "10000");
        builder.put(CLUSTER_TCP_OOB_THREAD_POOL_ENABLED, "true");
        builder.put(CLUSTER_TCP_OOB_THREAD_POOL_MIN_THREADS, "1");
        builder.put(CLUSTER_TCP_OOB_THREAD_POOL_MAX_THREADS, "8");
        builder.put(CLUSTER_TCP_OOB_THREAD_POOL_KEEP_ALIVE_TIME, "5000");
        builder.put(CLUSTER_TCP_OOB_THREAD_POOL_QUEUE_ENABLED, "false");
        // The TCP OOB queue maximum defaults to "100", lower than UDP's "500". As in UDP, the OOB
        // queue itself defaults to disabled.
        builder.put(CLUSTER_TCP_OOB_THREAD_POOL_QUEUE_MAX_SIZE, "100");
        builder.put(CLUSTER_TCP_MERGE3_MIN_INTERVAL, "10000");
        builder.put(CLUSTER_TCP_MERGE3_MAX_INTERVAL, "30000");
        builder.put(CLUSTER_TCP_FD_TIMEOUT, "3000");
        builder.put(CLUSTER_TCP_FD_MAX_TRIES, "3");
        builder.put(CLUSTER_TCP_VERIFY_SUSPECT_TIMEOUT, "1500");
        builder.put(CLUSTER_TCP_FD_SOCK_START_PORT, "0");
        builder.put(CLUSTER_TCP_FD_SOCK_CLIENT_BIND_PORT, "0");
        builder.put(CLUSTER_TCP_FD_SOCK_PORT_RANGE, "50");
        builder.put(CLUSTER_TCP_FD_SOCK_NUM_TRIES, "3");
        builder.put(CLUSTER_TCP_NAKACK2_USE_MCAST_XMIT, "false");
        builder.put(CLUSTER_TCP_NAKACK2_DISCARD_DELIVERED_MSGS, "true");
        builder.put(CLUSTER_TCP_STABLE_STABILITY_DELAY, "1000");
        builder.put(CLUSTER_TCP_STABLE_DESIRED_AVG_GOSSIP, "50000");
        builder.put(CLUSTER_TCP_STABLE_MAX_BYTES, "40000000");
        builder.put(CLUSTER_TCP_GMS_PRINT_LOCAL_ADDR, "false");
        builder.put(CLUSTER_TCP_GMS_JOIN_TIMEOUT, "2000");
        builder.put(CLUSTER_TCP_GMS_VIEW_BUNDLING, "true");
        builder.put(CLUSTER_TCP_MFC_MAX_CREDITS, "20000000");
        builder.put(CLUSTER_TCP_MFC_MIN_THRESHOLD, "0.4");
        builder.put(CLUSTER_TCP_FRAG2_FRAG_SIZE, "60000");
        builder.put(CLUSTER_TCP_CLIENT_BIND_PORT_ENABLED, "false");
        builder.put(CLUSTER_TCP_BIND_ADDRESS, "127.0.0.1");
        builder.put(CLUSTER_TCP_BIND_PORT, "7800");
        builder.put(CLUSTER_TCP_INITIAL_HOSTS, "127.0.0.1[7800],127.0.0.1[7801]");

        // S3 defaults
        builder.put(CLUSTER_S3_TIMEOUT, "2000");

        // The returned map cannot be modified. Calling put on DEFAULT_VALUES throws
        // UnsupportedOperationException, so a different value has to be supplied by whatever code
        // reads the defaults, not by changing this map at run time.
        return builder.build();
    }
}
