/*
 * Exercises MessageServer and MessageClient together. A TestServer built with every SERV value
 * registers one anonymous client that subscribes to two of them, then sends three messages. The
 * client checks each delivery against its list and answers with client_one. Results show up as
 * console lines and through the single assertion inside the callback.
 */
package lorvoro.sdr.tools;

import lorvoro.tools.MessageClient;
import lorvoro.tools.MessageServer;

import org.junit.Assert;
import org.junit.Test;

public class TestMessageClientServer {
    
    /**
     * The client subscribes only to these; onReceiveFromServer fails the test if anything else
     * arrives.
     */
    private static final SERV[] requests_client_can_handle = new SERV[] {SERV.serv_two, SERV.serv_four};
    
    /**
     * Both are built in the constructor, and JUnit creates one instance per test method, so each
     * test gets a fresh pair.
     */
    private final MessageClient<SERV, CLIENT> client;
    private final TestServer server;
    
    public TestMessageClientServer() {
        this.client = new MessageClient<SERV, CLIENT>(requests_client_can_handle) {
            @Override
            protected void onReceiveFromServer(SERV msg, long val1, long val2, Object obj) {
                boolean allowed = false;
                for (SERV s : requests_client_can_handle) if (msg == s) {
                    allowed = true; break;
                }
                Assert.assertTrue(allowed);
                
                System.out.println("CLIENT: Received from server " + msg);
                // Replies to every delivery, so each one should also produce a SERVER log line for
                // client_one.
                sendMessageToServer(CLIENT.client_one, 0, 0, null);
            }
        };
        this.server = new TestServer();
    }
    
    /**
     * Only client_one is ever sent; the other values, sclient_two included, just fill out the
     * type.
     */
    private enum CLIENT {
        client_one,
        sclient_two,
        client_three,
        client_four,
        client_five,
        client_six,
    }
    
    private enum SERV {
        serv_one,
        serv_two,
        serv_three,
        serv_four,
        serv_five,
    }
    
    /**
     * The method asserts nothing itself; its only check is the assertion inside the client's
     * onReceiveFromServer.
     */
    @Test
    public void testSendMessageToClients() {
        System.out.println("Starting test...");        
        
        // The message order matters: one unsubscribed type, one subscribed type, then a subscribed
        // type after unregistering.
        server.registerClient(client);
        // Delivering serv_five would fail the assertion in the client.
        server.sendInfo(SERV.serv_five); // not handled by the client
        server.sendInfo(SERV.serv_four); // allowed
        server.unregisterClient(client);
        // serv_two is in the client's list, so the assertion cannot catch this; only missing
        // CLIENT output shows it was not delivered.
        server.sendInfo(SERV.serv_two);  // client no longer registered
        
    }
    
    private static final class TestServer extends MessageServer<SERV, CLIENT> {

        public TestServer() {
            // The server is built with every SERV value.
            super(SERV.values());
        }

        @Override
        protected void onReceiveFromClient(CLIENT msg, long val1, long val2, Object obj) {
            System.out.println("SERVER: Received from client " + msg);
        }

        public void sendInfo(SERV msg) {
            // Both values are 0 and the object is null; the client ignores them, so only the
            // message type matters.
            this.sendMessageToClients(msg, 0, 0, null);
        }
        
        @Override
        protected void onNewClientRegistered(SERV msg, MessageClient<SERV, CLIENT> client) {
            System.out.println("SERVER: Client registered " + msg);
        }

        /**
         * Left empty, so the console has no line marking the unregister between the serv_four and
         * serv_two sends.
         */
        @Override
        protected void onUnregisterClient(SERV msg, MessageClient<SERV, CLIENT> client) { }
    }
}
