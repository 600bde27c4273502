/*
 * Builds the help buttons shown beside each section of the trace recording pages, and works out
 * the state shown for a recording. Each help method creates a new HelpButton with a title and adds
 * plain paragraphs through one addTextLines call. Where a bulleted list of states is shown, that
 * list goes in separately through addStyledLines, with the list markup as the map key and a CSS
 * class name as the value. Methods that take an editable flag choose between wording for an input
 * form and wording for a read-only display. Nothing is kept between calls, so every call returns a
 * fresh button.
 */
package app.trace.view;

import component.Component;

import app.trace.recording.TraceRecording;

import app.trace.state.TraceRecordingState;

import org.jetbrains.annotations.NotNull;

import widgets.HelpButton;

import java.util.HashMap;
import java.util.Map;

/**
 * Injected into TraceRecordingsView, which calls the two section help methods while it builds its
 * layout.
 */
@Component
public class TraceRecordingHelp {

    /**
     * Works out the state from two flags and the start date, checked in a fixed order where the
     * first match wins: aborted, then stopped, then a start date after now, and otherwise running.
     * For example, a recording that is both aborted and stopped reports ABORTED, and one that is
     * neither but has a start date already passed reports RUNNING. The end date is never read
     * here, so STOPPED comes only from isStopped.
     */
    @NotNull
    public TraceRecordingState stateOf(@NotNull final TraceRecording traceRecording) {
        final TraceRecordingState state;
        if (traceRecording.isAborted()) {
            state = TraceRecordingState.ABORTED;
        } else if (traceRecording.isStopped()) {
            state = TraceRecordingState.STOPPED;
        } else if (traceRecording.getConfiguration().getStartDate().isAfterNow()) {
            state = TraceRecordingState.WAITING;
        } else {
            state = TraceRecordingState.RUNNING;
        }
        return state;
    }

    /**
     * Help for the section that lists Running and Waiting recordings, including the add, stop and
     * delete actions described there. The eight paragraphs are passed in one addTextLines call in
     * reading order, from intro to stateText.
     */
    public HelpButton activeRecordingsHelp() {
        final HelpButton help = new HelpButton("Active Trace Recordings");

        final String intro = "<b>Active Trace Recordings</b> are all trace recordings in the state <b>Running</b> " +
                "or <b>Waiting</b>. ";
        final String recordingText = " A <font>Trace Recording</font> is a combination of filters which allows " +
                "you to select messages of specific clients or topics, which are logged to a file in a human " +
                "readable format. Each trace recording creates a .trace file in your ExampleBroker log/recordings folder." +
                " Trace recordings are created cluster-wide and every ExampleBroker cluster node writes its own trace " +
                "files in its own log folder. ";
        final String actionsText = "To create a new trace recording click the '<b>Add new Trace Recording</b>'" +
                " button in the top right corner.<br/>To stop a trace recording click the '<b>stop</b>'" +
                " button of the recording you want to stop.<br/>To delete a trace recording with all its files " +
                "click the '<b>delete</b>' button of the recording you want to delete.";
        final String attributesText = "A trace recording is defined by the following attributes";
        final String nameText = " <font>Name</font><br/> The name of the trace recording log file.";
        final String startText = "<font>Start</font><br/> The start date, when ExampleBroker begins to record messages for " +
                "a trace recording. ";
        final String endText = "  <font>End</font><br/> The end date, when ExampleBroker stops to record messages for a " +
                "trace recording. ";
        final String stateText = "<font>State</font><br/> The current state of the trace recording";

        // The four-state list is not passed to addTextLines. Instead it becomes the key of the
        // style map below, so it is added with the hmq-help-list class.
        final String statesText = "<ul>" +
                "<li><b>Running</b> means that the trace recording is currently recording messages</li> " +
                "<li><b>Waiting</b> means that the trace recording was not started yet </li> " +
                "<li><b>Stopped</b> means that <font>end</font> is in the past or the trace recording was " +
                "stopped by an user action </li> " +
                "<li><b>Aborted</b> means that the trace recording was canceled by <font>ExampleBroker</font> " +
                "because the filters are matching for too many messages</li>" +
                "</ul>";
        help.addTextLines(intro, recordingText, actionsText, attributesText, nameText, startText, endText, stateText);

        // One entry maps the text to its CSS class. Because the key is the text itself, two
        // identical texts would merge into a single entry.
        final Map<String, String> cssStyleLines = new HashMap<>();
        cssStyleLines.put(statesText, "hmq-help-list");
        help.addStyledLines(cssStyleLines);
        return help;
    }

    /**
     * Help for the section that lists Stopped and Aborted recordings. It follows the same
     * structure as activeRecordingsHelp, except that the intro names the finished states and the
     * actions paragraph mentions only the delete button.
     */
    public HelpButton finishedRecordingsHelp() {
        final HelpButton help = new HelpButton("Finished Trace Recordings");

        final String intro = "<b>Finished Trace Recordings</b> are all trace recordings in the state <b>Stopped</b> " +
                "or <b>Aborted</b>. ";
        final String recordingText = " A <font>Trace Recording</font> is a combination of filters which allows " +
                "you to select messages of specific clients or topics, which are logged to a file in a human " +
                "readable format. Each trace recording creates a .trace file in your ExampleBroker log/recordings folder." +
                " Trace recordings are created cluster-wide and every ExampleBroker cluster node writes its own trace " +
                "files in its own log folder. ";
        final String actionsText = "To delete a trace recording with all its files click the 'delete' " +
                "button of the recording you want to delete.";
        final String attributesText = "A trace recording is defined by the following attributes";
        final String nameText = " <font>Name</font><br/> The name of the trace recording log file.";
        final String startText = "<font>Start</font><br/> The start date, when ExampleBroker begins to record messages for " +
                "a trace recording. ";
        final String endText = "  <font>End</font><br/> The end date, when ExampleBroker stops to record messages for a " +
                "trace recording. ";
        final String stateText = "<font>State</font><br/> The current state of the trace recording";

        // This lists all four states, not only the two finished ones, and is added through the
        // same styled-line path as in the active help.
        final String statesText = "<ul>" +
                "<li><b>Running</b> means that the trace recording is currently recording </li> " +
                "<li><b>Waiting</b> means that the trace recording was not started yet </li> " +
                "<li><b>Stopped</b> means that <font>end</font> is in the past or the trace recording was " +
                "stopped by an user action </li> " +
                "<li><b>Aborted</b> means that the trace recording was canceled by <font>ExampleBroker</font> " +
                "because the filters are matching for too many messages</li>" +
                "</ul>";
        help.addTextLines(intro, recordingText, actionsText, attributesText, nameText, startText, endText, stateText);

        final Map<String, String> cssStyleLines = new HashMap<>();
        cssStyleLines.put(statesText, "hmq-help-list");
        help.addStyledLines(cssStyleLines);
        return help;
    }

    /**
     * With editable true, the help describes the input rules for name, start and end. With false,
     * it also adds the State paragraph and a state list that defines Running and Waiting by the
     * start and end dates.
     */
    public HelpButton basicSettingsHelp(final boolean editable) {
        final HelpButton help = new HelpButton("Basic Settings");

        final String intro = "These are the basic settings of a trace recording";
        final String nameText = " <font>Name</font><br/> The name of the trace recording," +
                " which must contain at least three characters. Only combinations of numbers, " +
                "letters, dashes and underscores are allowed! ";
        final String startText = "<font>Start</font><br/> The start date, when ExampleBroker begins to record " +
                "messages for a trace recording. The start date must be before the end date.";
        final String endText = "  <font>End</font><br/> The end date, when ExampleBroker stops to record messages for " +
                "a trace recording. The end date must be after the start date.";
        // The editable branch adds only the four input paragraphs and no styled list. The state
        // paragraph and the state list exist only in the read-only branch.
        if (editable) {
            help.addTextLines(intro, nameText, startText, endText);
        } else {
            final String stateText = "<font>State</font><br/> The current state of the trace recording";
            // This list defines Running and Waiting by the start and end dates rather than by
            // activity, and its Aborted entry gives no reason.
            final String statesText = "<ul>" +
                    "<li><b>Running</b> means that <font>start</font> is in the past and <font>end</font>" +
                    " is in the future. </li> " +
                    "<li><b>Waiting</b> means that <font>start</font> is in the future. </li> " +
                    "<li><b>Stopped</b> means that <font>end</font> is in the past or the trace recording was " +
                    "stopped by an user action </li> " +
                    "<li><b>Aborted</b> means that the trace recording was canceled by <font>ExampleBroker</font> </li>" +
                    "</ul>";
            // These are the same four paragraphs as the editable branch, with stateText appended
            // last. The state list follows separately as a styled line.
            help.addTextLines(intro, nameText, startText, endText, stateText);

            final Map<String, String> cssStyleLines = new HashMap<>();
            cssStyleLines.put(statesText, "hmq-help-list");
            help.addStyledLines(cssStyleLines);
        }

        return help;
    }

    /**
     * In editable mode this explains client and topic filters and regular expressions, ending with
     * a link that opens in a new tab. In read-only mode it is a single sentence. Neither branch
     * uses a styled list.
     */
    public HelpButton filtersHelp(final boolean editable) {
        final HelpButton help = new HelpButton("Filters");
        if (editable) {
            final String intro = "Here you can add filters to the trace recording. " +
                    "A Trace needs at least one 'ClientID' or 'Topic' filter.";
            final String clientFilterText = "Client filters can be used to filter any kind of MQTT message, " +
                    "while topic filters apply only for MQTT messages which contain a topic." +
                    " These are PUBLISH, SUBSCRIBE and UNSUBSCRIBE.";
            final String clientIdText = " <font>Client Identifier</font><br/> To add a 'Client Identifier' " +
                    "filter, just type a regular expression into the field below and then press " +
                    "'Enter' or click the 'Add ClientID Filter' Button'";
            final String topicText = " <font>Topic</font><br/> To add a 'Topic' filter, just type a regular " +
                    "expression into the field below and then press 'Enter' or " +
                    "click the 'Add Topic Filter' Button'";
            final String regexText = " <font>Regular Expression</font><br/> A sequence of characters that defines " +
                    "a search pattern. This pattern is used to search in " +
                    "'Client Identifiers' or 'Topics'. E.g. 'a+' for " +
                    "topics will log all topics which contain one or more a characters. " +
                    "To learn more about regular expressions, please check this " +
                    "<a target='_blank' href='https://www.broker.example/docs/web-ui/latest/#regex'>link</a>";
            help.addTextLines(intro, clientFilterText, clientIdText, topicText, regexText);
        } else {
            final String intro = "Here you can see all 'ClientID' and 'Topic' filters the trace recording uses";
            help.addTextLines(intro);
        }

        return help;
    }

    /**
     * This returns one sentence, chosen by the editable flag.
     */
    public HelpButton contentsHelp(final boolean editable) {
        final HelpButton help = new HelpButton("Trace Recording Contents");

        final String text;
        if (editable) {
            text = "Here you can select the contents that should be logged";
        } else {
            text = "Here you can see the contents that are logged";
        }
        help.addTextLines(text);
        return help;
    }

    /**
     * Both branches pass the fifteen message-type paragraphs in the same order, CONNECT through
     * DISCONNECT, framed by intro first and linkText last. Only the editable branch inserts
     * typesIntro after intro, which asks that at least one type be selected.
     */
    public HelpButton mqttMessagesHelp(final boolean editable) {
        final HelpButton help = new HelpButton("MQTT Messages");

        final String intro = "MQTT Messages are messages sent or received by MQTT clients and MQTT brokers";
        final String typesIntro = "You can select the following MQTT Message types to be logged. At least one " +
                "message type must be selected. ";
        final String connectText = " <font>CONNECT</font></br> A CONNECT message is sent to the broker, " +
                "when a client connects to a broker.";
        final String connackText = " <font>CONNACK</font></br> A CONNACK message is sent to the client, " +
                "when a broker acknowledges the connection of a client.";
        final String subscribeText = " <font>SUBSCRIBE</font></br> A SUBSCRIBE message is sent to the broker, " +
                "when a client subscribes to a topic.";
        final String subackText = " <font>SUBACK</font></br> A SUBACK message is sent to the client, " +
                "when a broker acknowledges the subscription of a client.";
        final String publishText = " <font>PUBLISH</font></br> A PUBLISH Message is sent to the broker, " +
                "when a client publishes to a topic.";
        final String pubackText = " <font>PUBACK</font></br> A PUBACK message is sent to the client, " +
                "when a broker receives a PUBLISH with QoS 1.";
        final String pubrecText = " <font>PUBREC</font></br> If a broker gets a QoS 2 PUBLISH it will process " +
                "the publish message accordingly and acknowledge it to the sender with a PUBREC message.";
        final String pubrelText = " <font>PUBREL</font></br> If the client receives the PUBREC it can safely discard" +
                " the initial publish, because it knows that the counter part has successfully received the " +
                "message. It will store the PUBREC and respond with a PUBREL Message.";
        final String pubcompText = " <font>PUBCOMP</font></br> If the broker gets the PUBREL it can discard every " +
                "stored state and answer with a PUBCOMP. The same is true when the sender " +
                "receives the PUBCOMP.";
        final String unsubscribeText = " <font>UNSUBSCRIBE</font></br> An UNSUBSCRIBE message is sent to the broker, " +
                "when a client wants to remove a subscription from a topic.";
        final String unsubackText = " <font>UNSUBACK</font></br> A broker will acknowledge the request to unsubscribe " +
                "with the UNSUBACK message.";
        final String pingreqText = " <font>PINGREQ</font></br> A PINGREQ is sent by the client and indicates to " +
                "the broker that the client is still alive.";
        final String pingrespText = " <font>PINGRESP</font></br> When receiving a PINGREQ the broker must reply " +
                "with a PINGRESP packet to indicate its availability to the client.";
        final String disconnectText = " <font>DISCONNECT</font></br> A DISCONNECT message is sent to the broker, " +
                "when a client disconnects from a broker.";
        // This closes both variants, and its anchor opens in a new browser tab through target
        // _blank.
        final String linkText = "To learn more about the MQTT Message types and their meaning, take a look at our " +
                "<a target='_blank' href='https://www.broker.example/mqtt-essentials/'>MQTT Essentials</a>.";

        if (editable) {
            help.addTextLines(
                    intro,
                    typesIntro,
                    connectText,
                    connackText,
                    subscribeText,
                    subackText,
                    publishText,
                    pubackText,
                    pubrecText,
                    pubrelText,
                    pubcompText,
                    unsubscribeText,
                    unsubackText,
                    pingreqText,
                    pingrespText,
                    disconnectText,
                    linkText);
        } else {
            help.addTextLines(
                    intro,
                    connectText,
                    connackText,
                    subscribeText,
                    subackText,
                    publishText,
                    pubackText,
                    pubrecText,
                    pubrelText,
                    pubcompText,
                    unsubscribeText,
                    unsubackText,
                    pingreqText,
                    pingrespText,
                    disconnectText,
                    linkText);
        }
        return help;
    }
}
