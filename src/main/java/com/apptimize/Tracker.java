/*
 * Keeps one server connection open only while the tracker is not stopped, paused or backgrounded,
 * and turns each incoming JSON message into an action chosen by its type string. Incoming messages
 * go to the session store, the command handler, the report sender or the logger. Outgoing events,
 * identities, heartbeats, assignments, key lists and variable values are built as JSON objects.
 * Identify and heartbeat messages go through a pending queue until a ready message arrives, and
 * the other outgoing messages are sent at once. The lifecycle flags are read and written under the
 * instance lock, and the tracker starts paused, so nothing connects until setPaused(false) is
 * called.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tracker
{
    /**
     * Not final and package-visible, so it can be replaced after construction; the config passed
     * with each incoming event is used instead inside handleMessage.
     */
    Config config;
    final ConnectionManager connection;
    private final Store sessionStore;
    final String sessionKey;
    final String deviceName;
    final String apiKey;
    private final ReportSender userProfile;
    /**
     * Stays null until setCommandHandler is called, so each handleMessage branch that needs it
     * checks for null first.
     */
    CommandHandler commandHandler;

    /**
     * Holds outgoing messages built before the server signals readiness; flushPendingMessages
     * drains it once that signal arrives.
     */
    private final PendingQueue<JSONObject> pendingMessages = new PendingQueue<JSONObject>(10);

    private boolean ready = false;
    /**
     * Starts true, so connect and tryConnect do nothing until setPaused(false) clears it.
     */
    private boolean paused = true;
    private boolean backgrounded;
    /**
     * Nothing in this class sets it back to false, so after stop() no later call can reconnect.
     */
    private boolean stopped = false;
    static final String logTag = Tracker.class.getSimpleName();

    /**
     * Every log text, message type and JSON key used below is looked up here by index, so the
     * order of the encoded table must not change.
     */
    static final String[] strings;

    // All message texts are stored XOR-encoded and decoded once when the class loads.
    static
    {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The decoded array has the same length and order as the encoded one, so the indexes used
        // in the rest of the class refer to the same entries in both.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5, cycling 61, 97, 58, 3,
     * 59; index 7 gives 7 % 5 = 2 and key 58. Because XOR undoes itself, encoding and decoding are
     * the same operation; for example 'A' (65) ^ 61 gives 124, and 124 ^ 61 gives 65 again.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded texts share one instance.
        return new String(chars).intern();
    }

    public Tracker(String sessionKey, String deviceName, String apiKey, String url,
            ServerConfig serverConfig,
                   Store sessionStore,ReportSender userProfile, Config config, boolean backgrounded)
    {
        this.sessionKey = sessionKey;
        this.deviceName = deviceName;
        this.apiKey = apiKey;
        // The callback routes every event the connection manager raises into handleMessage, so the
        // manager must be built with it before any connect call.
        ConnectionCallback cb = new ConnectionCallback();
        connection = new ConnectionManager(url, serverConfig, cb, config);

        this.sessionStore = sessionStore;
        this.userProfile = userProfile;
        this.config = config;
        this.backgrounded = backgrounded;

        StateCallback stateCallback = new StateCallback();
        // Registers for session store events; the callback's onEvent body does nothing.
        sessionStore.addListener(stateCallback);
    }

    /**
     * All three checks must pass before connecting, and their order does not change the result
     * because each one only returns.
     */
    public synchronized void connect()
    {
        if (stopped)
        {
            return;
        }
        if (backgrounded)
        {
            return;
        }
        if (paused)
        {
            return;
        }
        connection.connect();
    }

    private synchronized void setReady(boolean ready)
    {
        this.ready = ready;
    }

    private synchronized boolean isReady()
    {
        return ready;
    }

    /**
     * Adapts connection events to handleMessage, passing on the config that arrives with each
     * event.
     */
    private class ConnectionCallback implements EventCallback
    {
        @Override
        public void onEvent(JSONObject data, Config config)
        {
            handleMessage(data, config);
        }
    }

    private class StateCallback implements EventCallback
    {
        @Override
        public void onEvent(JSONObject data, Config config)
        {
        }
    }

    private class SubscriptionCallback implements EventCallback
    {
        @Override
        public void onEvent(JSONObject data, Config config)
        {
        }
    }

    public void subscribe(ListenerRegistry listenerRegistry)
    {
        listenerRegistry.register(new SubscriptionCallback());
    }


    public void setCommandHandler(CommandHandler handler)
    {
        commandHandler = handler;
    }


    /**
     * Unlike setBackgrounded, this has no same-value check, so calling it twice with true closes
     * the connection twice.
     */
    synchronized void setPaused(boolean paused)
    {
        this.paused = paused;
        if (paused)
        {
            closeConnection();
        }
        else
        {
            tryConnect();
        }
    }

    public synchronized void setBackgrounded(boolean backgrounded)
    {
        // Returning on an unchanged value avoids closing or reopening the connection for a
        // repeated notification.
        if (this.backgrounded == backgrounded)
        {
            return;
        }

        this.backgrounded = backgrounded;
        if (backgrounded)
        {
            // close the connection if we're now backgrounded
            closeConnection();
        }
        else
        {
            // otherwise try and open the connection now that we're foregrounded
            tryConnect();
        }
    }

    /**
     * Sets the flag before closing so that a tryConnect on another thread, which takes the same
     * lock, sees stopped and does not reopen.
     */
    public synchronized void stop()
    {
        stopped = true;
        closeConnection();
    }

    private void closeConnection()
    {
        connection.close();
    }

    /**
     * Has the same gates as connect; it is reached from setPaused and setBackgrounded while they
     * already hold the lock, which Java allows because the lock is reentrant.
     */
    private synchronized void tryConnect()
    {
        if (stopped)
        {
            return;
        }
        if (backgrounded)
        {
            return;
        }
        if (paused)
        {
            return;
        }
        connection.connect();

    }

    /**
     * Picks a branch by comparing the message's type string with decoded entries, checked in the
     * order written. A type that matches none of them falls to the last branch, which logs the
     * message and resets the connection.
     */
    public void handleMessage(JSONObject message, Config config)
    {
        String type = message.optString(strings[8]);
        if (type == null)
        {
            Logger.error(logTag, strings[38]);
            connection.reset();
            return;
        }
        if (type.equals(strings[5]))
        {
            // Events are flushed even when no command handler is set; only the refresh step needs
            // the handler.
            sessionStore.flushEvents();
            if (commandHandler == null)
            {
                return;
            }
            commandHandler.refresh();
        }
        else if (type.equals(strings[36]))
        {
            logServerMessage(message);
        }
        else if (type.equals(strings[7]))
        {
            // rejectMessage always throws, so this type ends handleMessage with an
            // UnsupportedOperationException that its caller receives.
            rejectMessage(message);
        }
        else if (type.equals(strings[25]))
        {
            releaseSession();
        }
        else if (type.equals(strings[30]))
        {
            // this message type needs no handling
        }
        else if (type.equals(strings[31]))
        {
            userProfile.sendReport();
        }
        else if (type.equals(strings[28]))
        {
            if (commandHandler == null)
            {
                Logger.warningLocal(logTag, strings[6]);
                return;
            }
            commandHandler.handleCommand(message);
        }
        else if (type.equals(strings[23]))
        {
            if (commandHandler == null)
            {
                Logger.warningLocal(logTag, strings[29]);
                return;
            }
            commandHandler.applyChange(message);
        }
        else if (type.equals(strings[27]))
        {
            if (commandHandler == null)
            {
                Logger.warningLocal(logTag, strings[26]);
                return;
            }
            commandHandler.revertChange(message);
        }
        else if (type.equals(strings[16]))
        {
            if (commandHandler == null)
            {
                Logger.warningLocal(logTag, strings[13]);
                return;
            }
            commandHandler.previewChange(message);
        }
        else if (type.equals(strings[18]))
        {
            if (commandHandler == null)
            {
                Logger.warningLocal(logTag, strings[10]);
                return;
            }
            // The state update runs before refresh so that the refresh sees the new state.
            commandHandler.updateState(message);
            commandHandler.refresh();
        }
        else if (type.equals(strings[20]))
        {
            // Readiness is set before the queue is drained so that a sendOrQueue call made from
            // now on sends directly instead of adding to the queue being emptied.
            setReady(true);
            DashboardReadiness.notifyReady();
            flushPendingMessages();
        }
        else if (type.equals(strings[33]))
        {
            if (commandHandler == null)
            {
                Logger.warningLocal(logTag, strings[21]);
                return;
            }
            commandHandler.syncState(message);
        }
        else if (type.equals(strings[34]))
        {
            try
            {
                // getJSONObject throws JSONException when the key is absent, which lands in the
                // second catch. The assignment is recorded in the session store before its records
                // are sent.
                JSONObject d = message.getJSONObject(strings[37]);
                final ExperimentAssignment assignment = ExperimentAssignment.fromJson(d, config);
                sessionStore.recordEvent(assignment);
                sendAssignments(assignment.getRecords(), sessionStore.getSessionState());
            }
            catch (ApiException ae)
            {
                Logger.warningWithThrowable(logTag, strings[24], ae);
            }
            catch (JSONException e)
            {
                Logger.warningWithThrowable(logTag, strings[22], e);
            }
        }
        else if (type.equals(strings[9]))
        {
            sendKeyList();
        }
        else if (type.equals(strings[12]))
        {
            // an app state of 8 shuts the tracker down for good
            if (message.optInt(strings[15]) != 8)
            {
                Logger.warningForcedLocal(logTag, strings[14] + message);
                connection.reset();
            }
            else
            {
                stop();
                String server = "";
                // When the connection's server equals this entry the server text stays empty, and
                // the final log is just entries 32 and 11 joined.
                if (!strings[35].equals(connection.getServer()))
                {
                    server = strings[17] + connection.getServer();
                }
                Logger.errorForcedLocal(logTag, strings[32] + server + strings[11]);

            }
        }
        else
        {
            Logger.warningForcedLocal(logTag, strings[19] + message);
            connection.reset();
        }
    }

    public boolean isConnected()
    {
        return connection.isConnected();
    }

    public void sendMessage(JSONObject message)
    {
        // Every message sent this way is wrapped in an outer object that has a fixed type entry
        // and carries the given message under a second key; sendKeyList and sendVariableValues
        // skip this wrapper and call connection.send directly.
        JSONObject outermost = new JSONObject();
        try
        {
            outermost.put(strings[42], strings[40]);
            outermost.put(strings[41], message);
            connection.send(outermost);
        }
        catch (JSONException e)
        {
            Logger.errorWithThrowable(logTag, strings[39], e);
        }
    }

    /**
     * Identify and heartbeat messages use this path; sendEvent and sendAssignments call
     * sendMessage whatever the readiness flag says.
     */
    public void sendOrQueue(JSONObject message)
    {
        if (isReady())
        {
            sendMessage(message);
        }
        else
        {
            pendingMessages.add(message);
        }
    }

    private void flushPendingMessages()
    {
        // drain hands back the queued messages in one pass, and each one then gets the same
        // wrapping as a direct sendMessage.
        for (JSONObject message : pendingMessages.drain())
        {
            sendMessage(message);
        }
    }

    public void logServerMessage(JSONObject message)
    {
        try
        {
            Logger.infoForcedLocal(logTag, strings[48] + message.getString(strings[49]));
        }
        catch (JSONException e)
        {
            Logger.errorWithThrowable(logTag, strings[47], e);
        }
    }

    private void rejectMessage(JSONObject message)
    {
        throw new UnsupportedOperationException(strings[4]);
    }

    private void releaseSession()
    {
        sessionStore.flushEvents();
    }

    public void sendEvent(String eventKey, ExperimentKey experimentKey, Map<String, Object> propertiesMap)
    {
        try
        {
            JSONObject m = new JSONObject();
            m.put(strings[55], strings[58]);
            m.put(strings[56], eventKey);
            // getKey is called on experimentKey directly, so a null experimentKey ends in a
            // NullPointerException, which this catch does not handle.
            m.put(strings[59], experimentKey.getKey());
            m.put(strings[57], new JSONObject(propertiesMap));

            sendMessage(m);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[54]);
        }
    }

    public void sendIdentify(String customerId)
    {
        try
        {
            JSONObject identifyMessage = new JSONObject();
            identifyMessage.put(strings[67], strings[66]);
            identifyMessage.put(strings[68], customerId);

            sendOrQueue(identifyMessage);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[65]);
        }
    }

    public void sendHeartbeat(long time)
    {
        try
        {
            JSONObject heartbeat = new JSONObject();
            heartbeat.put(strings[64], strings[60]);
            // The time is stored as given by the caller; nothing here checks or converts it.
            heartbeat.put(strings[63], time);
            sendOrQueue(heartbeat);
            FileLogger.logMessage(strings[61]);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[62]);
        }
    }

    public void sendAssignments(List<ExperimentRecord> assignments, SessionState sessionState)
    {
        try
        {
            JSONObject m = new JSONObject();
            m.put(strings[1], strings[3]);
            JSONArray a = new JSONArray();
            // Records whose id is null are skipped, so ids 4, null and 9 give an array of two
            // SyncItems, for 4 and 9.
            for (ExperimentRecord er : assignments)
            {
                Long response = er.getId();
                if (response != null)
                {
                    SyncItem si = new SyncItem(this, response, er, sessionState);
                    a.put(si);
                }
            }
            m.put(strings[2], a);
            sendMessage(m);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[0]);
        }

    }

    public void sendKeyList()
    {
        try
        {
            JSONObject m = new JSONObject();
            m.put(strings[46], strings[43]);
            JSONArray a = new JSONArray();
            // Only the key names are sent; the map's values are ignored.
            Map<String, ?> keys = sessionStore.keysFor(AppKeyProvider.current());
            for (String key : keys.keySet())
            {
                a.put(key);
            }
            m.put(strings[45], a);
            connection.send(m);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[44]);
        }
    }

    public void sendVariableValues()
    {
        try
        {
            JSONObject m = new JSONObject();
            m.put(strings[50], strings[52]);
            JSONArray a = new JSONArray();
            // Each registry value is cast to a list of variables, so a value of any other type
            // would throw ClassCastException, which the JSONException catch does not handle.
            Iterator iterator = VariableRegistry.getVariables().values().iterator();
            List<ApptimizeVar> vars;
            while (iterator.hasNext())
            {

                vars = (List<ApptimizeVar>) iterator.next();
                for (ApptimizeVar v : vars)
                {
                    String name = VariableHelper.getName(v);
                    Object value = VariableHelper.getValue(v);
                    VariableEntry item = new VariableEntry(this, v, name, value);
                    a.put(item);
                }
            }
            m.put(strings[51], a);
            connection.send(m);
        }
        catch (JSONException e)
        {
            Logger.error(logTag, strings[53]);
        }
    }
}
