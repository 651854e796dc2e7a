package org.telvalor.slp.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.telvalor.slp.ServiceLocationException;

public class SLPRequestHandler implements Runnable {
	
	private InetAddress iInterface;
	private Socket iSocket;
	private DatagramPacket iPacket;
	private InetAddress iClientAddr;
	private int iPort = 0;
	private ServiceTable iServiceTable;
	private DataInputStream iInputStream;
	private DataOutputStream iOutputStream;
	private static Hashtable cInProgressMap = new Hashtable();
	
	public SLPRequestHandler(DatagramPacket pDatagramPacket, InetAddress pInetAddress) {
		this.iPacket = pDatagramPacket;
		this.iClientAddr = iPacket.getAddress();
		this.iPort = iPacket.getPort();
		this.iInterface = pInetAddress;
		this.iServiceTable = new ServiceTable();
	}
	
	public SLPRequestHandler(Socket pSocket, InetAddress pInetAddress) {
		this.iSocket = pSocket;
		this.iClientAddr = iSocket.getInetAddress();
		this.iPort = iSocket.getPort();
		this.iInterface = pInetAddress;
		this.iServiceTable = new ServiceTable();
	}

	public void run() {
		// UDP
		if(iSocket == null && iInputStream == null) {
			byte[] xidArray = new byte[2];
			byte[] data = iPacket.getData();
			int offset = iPacket.getOffset();
			int length = iPacket.getLength();
			if (data == null || length < 12 || offset < 0 || offset + length > data.length) {
				return; // too short to hold an SLP header
			}
			System.arraycopy(data, offset + 10, xidArray, 0, 2);
			int xid = (xidArray[0] & 0xff) << 8;
			xid |= (xidArray[1] & 0xff);
			
			String requestID = xid + ":" + iClientAddr.getHostAddress();
			// If we already processing this request, bail out
			boolean processingRequest = false;
			synchronized (cInProgressMap) {
				processingRequest = cInProgressMap.get(requestID) != null;
				// if not in the inprogressmap, add it...
				if (!processingRequest) { 
					cInProgressMap.put(requestID, this);
				}
			}
			if (processingRequest) {
				return;
			}
			DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data, offset, length));
			ByteArrayOutputStream tmpOutputStream = new ByteArrayOutputStream();
			try {
				handleRequest(datainputstream, tmpOutputStream, false);
				
				// send the response
				byte[] responseArray = tmpOutputStream.toByteArray();
				if (responseArray != null && responseArray.length > 0) {
					DatagramSocket datagramsocket = null;
					try {
						datagramsocket = new DatagramSocket();
						DatagramPacket datagrampacket = new DatagramPacket(responseArray, responseArray.length, this.iClientAddr, this.iPort);
						datagramsocket.send(datagrampacket);
					} catch (SocketException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if(datagramsocket != null) {
							datagramsocket.close();
						}
					}
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
			synchronized (cInProgressMap) {
				SLPRequestHandler requesthandler = (SLPRequestHandler) cInProgressMap.get(requestID);
				if (requesthandler == this) {
					cInProgressMap.remove(requestID);
				}
			}
		}
		// TCP
		else {
			try {
				iSocket.setSoTimeout(SLPConfig.getGlobalSLPConfig().getTCPTimeout());
			} catch (SocketException e) {
				e.printStackTrace();
			}
			
			try { 
				// read response and send it back...
				while(true) {
					iInputStream = new DataInputStream(iSocket.getInputStream());
					iOutputStream = new DataOutputStream(iSocket.getOutputStream());
					
					ByteArrayOutputStream tmpOutputStream = new ByteArrayOutputStream();
					boolean closeConnection = handleRequest(iInputStream, tmpOutputStream, true);
					iOutputStream.write(tmpOutputStream.toByteArray(),0, tmpOutputStream.size());
					
					if(closeConnection) {
						break; // if we're done processing, bail out of the loop...
					}
				}
			} catch (EOFException eofe) {
			} catch (IOException e) {
			}
			try {
				if(iSocket != null) {
					iSocket.close();
				}
				iSocket = null;
			} catch (IOException ex) {
			}
		}
	}
	
	private boolean handleRequest(DataInputStream pRqstInputStream, ByteArrayOutputStream pRspOutputStream, boolean pUsingStreams) throws IOException {
		 boolean closeConnection = false; 
		
		ServiceLocationMessage rqst = parseRequest(pRqstInputStream, pUsingStreams);
		ServiceLocationMessage rsp = rqst;
		
		if(rqst != null) {
			ServiceLocationHeader srvlocheader = rqst.getHeader();
			if(srvlocheader.getErrorCode() != 0) { // malformed message....
				if(!rqst.getHeader().isMCast()) { // unicast
					closeConnection = pUsingStreams; // only close connection if we're using streams..				
				}
				else { // error on a multicast...bail
					rsp = null; // this will cause things to bail
				}
			}
			// if someone in this mcast previous response list, ignore the message
			else if(isInResponderList(srvlocheader)) {
				return false;
			}
			else {
				switch (rqst.getHeader().getFunctionCode()) {
				// dispatch on function IDs
					case 1: // service request
						rsp = dispatchSrvRqst((SLPServiceRequestMessage)rqst);
						break;
					case 3: // service registration
						rsp = dispatchReg((SLPServiceRegistration)rqst);
						break;
					case 4: // service deregistration
						rsp = dispatchDereg((SLPServiceDeregistration)rqst);
						break;
					case 6: // attribute request
						rsp = iServiceTable.findAttributes((SLPAttributeRequestMessage)rqst);
						break;
					case 8: // DA advert
						rsp = null;
						break;
					case 9: // service type request
						rsp = dispatchSrvType((SLPServiceTypeRequestMessage)rqst);
						break;
					case 11: // SA advert
						rsp = null;
						break;
					default:
						// do nothing
						rsp = null;
						break;
				}
				
				if(rsp == null) { // no reply to send
					// in this case, we neither multicast or unicast reply...
					return false;
				}
			}
		}
		
		if(rsp != null) {
			ServiceLocationHeader rspHdr = rsp.getHeader(); 
			try {
				// serialize response...
				rspHdr.serialize(pRspOutputStream, false, pUsingStreams);
			} catch (ServiceLocationException servicelocationexception) {
				// send an error code back
				ServiceLocationMessage reply = rspHdr.makeErrorReply(servicelocationexception);				
				rspHdr = reply.getHeader();
				try {
					pRspOutputStream.reset();
					// write response out
					rspHdr.serialize(pRspOutputStream, false, pUsingStreams);
				} catch (ServiceLocationException e) {
					e.printStackTrace();
				}
			}
		}
		return closeConnection;
	}

	private ServiceLocationMessage parseRequest(DataInputStream pStream, boolean pUsingStreams) throws IOException {
		int version = 0;
		int functionID = 0;
		ServiceLocationMessage srvlocmsg = null;
		SLPServerHeaderV2 header = null;
		
		try {
			byte[] buff = new byte[2];
			pStream.readFully(buff, 0, 2);
			version = buff[0] & 0xff;
			functionID = buff[1] & 0xff;
		}
		catch(IOException e) {
			throw e;
		}

		try {
			if(version != 2) // we bail on anything but version 2 for now
			{
				throw new ServiceLocationException((short) 9);
			}
			
			header = new SLPServerHeaderV2();
			if (pUsingStreams) { // disable packet length checking if using streams..
				header.setPacketLength(Integer.MAX_VALUE);
			}
			header.parseHeader(functionID, pStream);
			srvlocmsg = header.parseMsg(pStream);
			if(srvlocmsg != null) {
				header.parseOptions(pStream);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			srvlocmsg = null;
			// no error reply for DA adverts (8) and SA adverts (11)
			if(functionID != 8 && functionID != 11) {
				if(header != null) {
					srvlocmsg = header.makeErrorReply(e);
				}
			}
		}
		return srvlocmsg;
	}
	
	public boolean isInResponderList(ServiceLocationHeader pHeader) {
		// if someone in this mcast previous response list, ignore the message
		if(pHeader.getPreviousResponse() != null && pHeader.isMCast()) {  
			Vector vector = pHeader.getPreviousResponse();
			List interfaces = SLPConfig.getGlobalSLPConfig().getInterfaces(); // valid interfaces for this machine...
			for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
				try {
					// get ip of previous responder
					String responderAddress = (String)enumeration.nextElement();
					InetAddress inetaddress = InetAddress.getByName(responderAddress);
					if(!interfaces.contains(inetaddress)) // if the previous responder isn't one of my ips, keep looking
						continue;
					else { // we already responded to this message, we should ignore it
						return true;
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		return false;
	}

	
	private ServiceLocationMessage dispatchSrvRqst(SLPServiceRequestMessage pRequestMsg) {
		ServiceLocationHeader srvlocheader = pRequestMsg.getHeader();
		boolean mcast = srvlocheader.isMCast();
		String serviceType = pRequestMsg.getServiceType().toString();
		ServiceLocationMessage responseMsg = null;
		
		
		if(serviceType.equals(SLPDefaults.DA_SERVICE_TYPE.toString())) { // DA discovery request
			if(SLPConfig.getGlobalSLPConfig().isDA()) {
				responseMsg = iServiceTable.makeDAAdvert(pRequestMsg, iInterface);
				srvlocheader = responseMsg.getHeader();
			}
			
			// only send unicast replies...
			if(srvlocheader.getErrorCode() != 0 && mcast) {
				return null; // make sure we bail
			}
			else {
				return responseMsg;
			}
		}
		else if(serviceType.equals(SLPDefaults.SA_SERVICE_TYPE.toString())) { // SA discovery request
			//only handle multicast
			if(!mcast) {
				return null;
			}
			try {
				responseMsg = iServiceTable.makeSAAdvert(pRequestMsg, iInterface);
			} catch (ServiceLocationException e) {
				e.printStackTrace();
			}
			return responseMsg;
		}
		
		// NORMAL service type...
		else{
			// DAs don't handle multicasts
			if(mcast && SLPConfig.getGlobalSLPConfig().isDA()) {
				return null;
			}
			responseMsg = iServiceTable.findServices(pRequestMsg);
			srvlocheader = responseMsg.getHeader();
	
			if(mcast && (srvlocheader.getErrorCode() != 0 || srvlocheader.getNumberOfReplies() == 0)) {
				return null; // no multicast reply on errors or empty results
			}
			else {
				return responseMsg;
			}
		}
	}
	
	private ServiceLocationMessage dispatchReg(SLPServiceRegistration pMsg) {
		ServiceLocationHeader srvlocheader = pMsg.getHeader();
		
		if(srvlocheader.isMCast()) { // bail on multicast regs
			return null;
		}
		ServiceLocationMessage srvlocmsg = iServiceTable.register(pMsg);
		if(srvlocmsg != null) {
			ServiceLocationHeader header = srvlocmsg.getHeader();

			if(header.getErrorCode() == 0) {
			}
		}
		return srvlocmsg;
	}
	
	private ServiceLocationMessage dispatchDereg(SLPServiceDeregistration pMsg) {
		ServiceLocationHeader srvlocheader = pMsg.getHeader();
		
		if(srvlocheader.isMCast()) { // bail on multicast deregs
			return null;
		}
		ServiceLocationMessage srvlocmsg = iServiceTable.deregister(pMsg);
		if(srvlocmsg != null) {
			ServiceLocationHeader header = srvlocmsg.getHeader();

			if(header.getErrorCode() == 0) {
				
			}
		}
		return srvlocmsg;
	}
	
	private ServiceLocationMessage dispatchSrvType(SLPServiceTypeRequestMessage pRqst) {
		ServiceLocationHeader srvlocheader = pRqst.getHeader();
		
		if(srvlocheader.isMCast()) { // bail on multicast srvtypes
			return null;
		}
		ServiceLocationMessage rsp = iServiceTable.findServiceTypes(pRqst);
		if(rsp != null) {
			ServiceLocationHeader header = rsp.getHeader();

			if(header.getErrorCode() == 0) {
				
			}
		}			
		return rsp;
	}	

}
