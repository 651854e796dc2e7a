/*
 * Listens for stream connections on port 427 at one local address and hands each accepted socket
 * to the shared thread pool as an SLPRequestHandler. startServer begins the accept loop on this
 * daemon thread. shutdownServer clears the alive flag and closes the server socket, which ends the
 * loop. I/O errors during accept are printed and the loop keeps going.
 */
package org.telvalor.slp.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.telvalor.slp.ServiceLocationException;

public class SLPStreamServer extends Thread
{

   private boolean iAlive;

   private ServerSocket iServerSocket;

   private InetAddress iInetAddress;

   SLPStreamServer(InetAddress pInetaddress) throws ServiceLocationException
   {
      setDaemon(true);
      iAlive = true;
      iInetAddress = pInetaddress;
      int queueLength = SLPConfig.getGlobalSLPConfig()
            .getServerSocketQueueLength();
      try
      {
         iServerSocket = new ServerSocket(427, queueLength, pInetaddress);
      }
      catch (IOException e)
      {
         // A failure to bind, such as the port already being in use, is reported as error code 17
         // with the cause attached.
         throw new ServiceLocationException((short) 17, e);
      }
   }

   public void startServer()
   {
      iAlive = true;
      super.start();
   }

   public synchronized void shutdownServer()
   {
      iAlive = false;
      try
      {
         if (iServerSocket != null)
         {
            // The field is cleared before closing, so the accept loop sees null on its next pass
            // and skips accept.
            ServerSocket oldServer = iServerSocket;
            iServerSocket = null;
            oldServer.close();
         }
      }
      catch (IOException ex)
      {
      }

   }

   public void run()
   {
      setName("SLP Stream Listener:" + iServerSocket.getLocalSocketAddress()
            + "/" + iServerSocket.getLocalPort());
      do
      {
         Socket clientSocket = null;
         try
         {
            if (iServerSocket != null)
            {
               clientSocket = iServerSocket.accept();
            }
            // Checked after accept, so a connection that arrives during shutdown is closed, not
            // handed off.
            if (iAlive)
            {
               if (clientSocket != null)
               {
                  // Each client socket gets the configured TCP timeout as its read timeout before
                  // the handler reads from it.
                  clientSocket
                        .setSoTimeout(SLPConfig.getGlobalSLPConfig()
                              .getTCPTimeout());
               }
               ThreadPool.getInstance().execute(
                     new SLPRequestHandler(clientSocket, iInetAddress));
               continue;
            }
            if (clientSocket != null)
            {
               clientSocket.close();
            }
            return;
         }
         catch (SocketException e)
         {
            e.printStackTrace();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      while (true);
   }
}
