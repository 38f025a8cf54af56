/*
 * Builds UPnP service descriptions (SCPD XML) for three services from compact one-line action
 * definitions, and checks whether a service defines an action. schema returns one string per
 * action; has matches names against those strings, and xml expands them into an action list plus a
 * state-variable table collected while walking the arguments. Nothing is cached, so each call
 * rebuilds the definitions.
 */
package com.zalnevia.protocolreceiverdemo;

import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

final class DlnaDescription {
    /**
     * Carries the running Android release; DlnaEvents.reply sends it as the Server header of every
     * response.
     */
    static final String SERVER = "Android/" + Build.VERSION.RELEASE + " UPnP/1.0 Muplex/2.0";

    /**
     * Shared argument fragments; the leading space separates them from the action name or the
     * argument before them.
     */
    private static final String CHANNEL =
        " +Channel/A_ARG_TYPE_Channel";
    private static final String ID = " +InstanceID/A_ARG_TYPE_InstanceID/ui4";

    /**
     * Each entry is an action name followed by space-separated arguments, each a sign then
     * name/stateVariable with an optional /dataType: '+' is an input, '-' an output, and no data
     * type means string. For example " +Speed/TransportPlaySpeed" is input Speed bound to variable
     * TransportPlaySpeed of type string. Any service name other than the two matched cases,
     * ConnectionManager included, gets the default list.
     */
    private static String[] schema(String service) {
        switch (service) {
        case "AVTransport":
            return new String[] {
                "SetAVTransportURI" + ID + " +CurrentURI/AVTransportURI/uri +CurrentURIMetaData/AVTransportURIMetaData", "Play" + ID +
                    " +Speed/TransportPlaySpeed", "Stop" + ID, "Pause" + ID,
                "Seek" + ID + " +Unit/A_ARG_TYPE_SeekMode +Target/A_ARG_TYPE_SeekTarget",
                "GetTransportInfo" + ID + " -CurrentTransportState/TransportState -CurrentTransportStatus/TransportStatus" +
                " -CurrentSpeed/TransportPlaySpeed",
                "GetPositionInfo" + ID + " -Track/CurrentTrack/ui4 -TrackDuration/CurrentTrackDuration" +
                    " -TrackMetaData/CurrentTrackMetaData -TrackURI/CurrentTrackURI/uri -RelTime/RelativeTimePosition" +
                    " -AbsTime/AbsoluteTimePosition -RelCount/RelativeCounterPosition/i4 -AbsCount/AbsoluteCounterPosition/i4",
                "GetMediaInfo" + ID + " -NrTracks/NumberOfTracks/ui4 -MediaDuration/CurrentMediaDuration" +
                    " -CurrentURI/AVTransportURI/uri -CurrentURIMetaData/AVTransportURIMetaData" +
                    " -NextURI/NextAVTransportURI/uri -NextURIMetaData/NextAVTransportURIMetaData" +
                    " -PlayMedium/PlaybackStorageMedium -RecordMedium/RecordStorageMedium -WriteStatus/RecordMediumWriteStatus",
                "GetTransportSettings" + ID + " -PlayMode/CurrentPlayMode -RecQualityMode/CurrentRecordQualityMode",
                "GetDeviceCapabilities" + ID + " -PlayMedia/PossiblePlaybackStorageMedia" +
                    " -RecMedia/PossibleRecordStorageMedia -RecQualityModes/PossibleRecordQualityModes",
                "GetCurrentTransportActions" + ID + " -Actions/CurrentTransportActions"
            };
        case "RenderingControl":
            return new String[] {
                "GetVolume" + ID + CHANNEL + " -CurrentVolume/Volume/ui2", "SetVolume" + ID + CHANNEL +
                    " +DesiredVolume/Volume/ui2", "GetMute" + ID + CHANNEL + " -CurrentMute/Mute/boolean",
                "SetMute" + ID + CHANNEL + " +DesiredMute/Mute/boolean"
            };
        default:
            return new String[] {
                "GetProtocolInfo -Source/SourceProtocolInfo -Sink/SinkProtocolInfo",
                "PrepareForConnection +RemoteProtocolInfo/A_ARG_TYPE_ProtocolInfo" +
                    " +PeerConnectionManager/A_ARG_TYPE_ConnectionManager +PeerConnectionID/A_ARG_TYPE_ConnectionID/i4" +
                    " +Direction/A_ARG_TYPE_Direction -ConnectionID/A_ARG_TYPE_ConnectionID/i4" +
                    " -AVTransportID/A_ARG_TYPE_AVTransportID/i4 -RcsID/A_ARG_TYPE_RcsID/i4",
                "ConnectionComplete +ConnectionID/A_ARG_TYPE_ConnectionID/i4",
                "GetCurrentConnectionIDs -ConnectionIDs/CurrentConnectionIDs",
                "GetCurrentConnectionInfo +ConnectionID/A_ARG_TYPE_ConnectionID/i4 -RcsID/A_ARG_TYPE_RcsID/i4" +
                    " -AVTransportID/A_ARG_TYPE_AVTransportID/i4 -ProtocolInfo/A_ARG_TYPE_ProtocolInfo" +
                    " -PeerConnectionManager/A_ARG_TYPE_ConnectionManager -PeerConnectionID/A_ARG_TYPE_ConnectionID/i4" +
                    " -Direction/A_ARG_TYPE_Direction -Status/A_ARG_TYPE_ConnectionStatus"
            };
        }
    }

    /**
     * Matches whole names only: a definition counts if it equals the action or starts with the
     * action plus a space, so ("AVTransport", "Play") is true but "Pla" is false. Matching is
     * case-sensitive.
     */
    static boolean has(String service, String action) {
        for (String definition : schema(service))
            if (definition.equals(action) || definition.startsWith(action + " ")) return true;
        return false;
    }

    /**
     * Walks each definition once, writing its action and arguments while recording every
     * referenced state variable, then writes one stateVariable element per recorded variable.
     */
    static String xml(String service) {
        StringBuilder actions = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" +
                "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        // Insertion order puts variables in first-mention order; a later mention of the same
        // variable overwrites its data type but not its position.
        Map<String, String> variables = new LinkedHashMap<>();
        for (String definition : schema(service)) {
            String[] actionArguments = definition.split(" ");
            actions.append("<action><name>").append(actionArguments[0]).append("</name>");
            // Opening and closing this list are guarded by the same test, so an action with no
            // arguments gets no empty argumentList.
            if (actionArguments.length > 1) actions.append("<argumentList>");
            for (int index = 1; index < actionArguments.length; index++) {
                // Drops the sign and splits on '/', e.g. "+CurrentURI/AVTransportURI/uri" gives
                // CurrentURI, AVTransportURI, uri.
                String[] argument = actionArguments[index].substring(1).split("/");
                variables.put(argument[1], argument.length > 2 ? argument[2] : "string");
                actions.append("<argument><name>").append(argument[0]).append("</name><direction>")
                    .append(actionArguments[index].charAt(0) == '+' ? "in" : "out")
                    .append("</direction><relatedStateVariable>").append(argument[1])
                    .append("</relatedStateVariable></argument>");
            }
            if (actionArguments.length > 1) actions.append("</argumentList>");
            actions.append("</action>");
        }
        actions.append("</actionList><serviceStateTable>");
        // Added after the action variables, so LastChange is last in every table except
        // ConnectionManager's, which has none.
        if (!service.equals("ConnectionManager")) variables.put("LastChange", "string");
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            // Only these four variables are marked as sending events; all others get
            // sendEvents="no".
            boolean evented = variable.getKey().equals("LastChange") ||
                variable.getKey().equals("SourceProtocolInfo") ||
                variable.getKey().equals("SinkProtocolInfo") ||
                variable.getKey().equals("CurrentConnectionIDs");
            actions.append("<stateVariable sendEvents=\"").append(evented ? "yes" : "no").append("\"><name>")
                .append(variable.getKey()).append("</name><dataType>").append(variable.getValue())
                .append("</dataType>");
            if (variable.getKey().equals("Volume"))
                actions.append("<allowedValueRange><minimum>0</minimum><maximum>100</maximum>" +
                    "<step>1</step></allowedValueRange>");
            // Variables not listed here get no allowedValueList at all.
            String[] allowedValues = switch (variable.getKey()) {
                case "A_ARG_TYPE_Channel" -> new String[] { "Master" };
                case "A_ARG_TYPE_SeekMode" -> new String[] { "REL_TIME", "ABS_TIME" };
                case "TransportState" ->
                    new String[] { "STOPPED", "PLAYING", "TRANSITIONING", "PAUSED_PLAYBACK",
                        "NO_MEDIA_PRESENT" };
                case "TransportPlaySpeed" -> new String[] { "1" };
                default -> new String[0];
            };
            if (allowedValues.length > 0) {
                actions.append("<allowedValueList>");
                for (String allowedValue : allowedValues)
                    actions.append("<allowedValue>").append(allowedValue).append("</allowedValue>");
                actions.append("</allowedValueList>");
            }
            actions.append("</stateVariable>");
        }
        return actions.append("</serviceStateTable></scpd>").toString();
    }
}
