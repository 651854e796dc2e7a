package org.telvalor.slp.internal;

import java.util.Locale;
import java.util.Vector;

import org.telvalor.slp.Advertiser;
import org.telvalor.slp.ServiceLocationException;
import org.telvalor.slp.ServiceURL;

/**
 * Advertiser interface implementation 
 */
public class AdvertiserImpl implements Advertiser {

	/**
	 * Locale stamped on every registration and deregistration message built by this instance;
	 * stored as given.
	 */
	private Locale iLocale;

	/**
	 * Constructor, sets service default locale
	 * 
	 * @param pLocale
	 *            Service locale 
	 */
	public AdvertiserImpl(Locale pLocale) {
		iLocale = pLocale;

	}

	/**
	 * Get the default locale for this instance of an SLP service.
	 * 
	 * @return the default locale.
	 */
	@Override
	public Locale getLocale() {
		return iLocale;
	}

	/**
	 * Register service and associated attributes
	 * 
	 * @param pServiceUrl Service URL
	 * @param pAttributes Attributes associated to the service
	 * @throws ServiceLocationException Registration failed, error code is specific of the exception
	 */
	@Override
	public void register(ServiceURL pServiceUrl, Vector pAttributes) throws ServiceLocationException {
		// Both arguments are checked before any scope lookup or message is built, so a null never
		// reaches the loopback dispatch.
		if (pServiceUrl == null) {
			throw new IllegalArgumentException();
		}
		if (pAttributes == null) {
			throw new IllegalArgumentException();
		}

		// get scopes from SLPConfig, no need to synchronize in this case
		Vector scopes = SLPConfig.getGlobalSLPConfig().getConfiguredScopes();
		// Create SLP Service Registration message
		SLPServiceRegistration registration = new SLPServiceRegistration(true, iLocale, pServiceUrl, scopes, pAttributes);
		// Send the message to the loopback and check the acknowledgement
		dispatch(registration);

	}

	/**
	 * De-register a service and attributes
	 * 
	 * @param pServiceUrl Service URL
	 * @throws ServiceLocationException De-registration failed
	 */
	@Override
	public void deregister(ServiceURL pServiceUrl) throws ServiceLocationException {
		// Only the URL is checked; the deregistration message is always built with a null
		// attribute list.
		if (pServiceUrl == null) {
			throw new IllegalArgumentException("URL");
		}
		// get scopes from SLPConfig, no need to synchronize in this case
		Vector scopes = SLPConfig.getGlobalSLPConfig().getConfiguredScopes();
		// Create SLP Service De Registration message
		SLPServiceDeregistration deregistration = new SLPServiceDeregistration(iLocale, pServiceUrl, scopes, null);
		// Send the message to the loopback
		ServiceLocationMessage srvlocmsg = MessageDispatcherStreamed.dispatchStreamMsg(SLPConfig.getLoopback(),
				deregistration, true);

		// No reply is error 19, as in register
		if (srvlocmsg == null) {
			throw new ServiceLocationException((short) 19);
		}
		// Check the error code
		short errorCode = srvlocmsg.getErrorCode();
		// As in register, any non-zero reply code becomes the exception's error code.
		if (errorCode != 0) {
			throw new ServiceLocationException(errorCode);
		}
	}

	/**
	 * Add attributes for a given service
	 * 
	 * @param pUrl Service URL
	 * @param pAttributes Attributes to be added for the service
	 * @throws ServiceLocationException AddAttributes  failed
	 */
	@Override
	public void addAttributes(ServiceURL pUrl, Vector pAttributes) throws ServiceLocationException {
		// An update (fresh flag clear) of the registration; the SA answers 13 when pUrl isn't registered
		Vector scopes = SLPConfig.getGlobalSLPConfig().getConfiguredScopes();
		dispatch(new SLPServiceRegistration(false, iLocale, pUrl, scopes, pAttributes));
	}

	/**
	 * Delete attributes from a given service
	 * 
	 * @param pUrl Service URL
	 * @param pAttributeIds Attributes to be removed from the service
	 * @throws ServiceLocationException DeleteAttributes failed
	 */
	@Override
	public void deleteAttributes(ServiceURL pUrl, Vector pAttributeIds) throws ServiceLocationException {
		// A deregistration with the attribute ids as tags drops those attributes only
		Vector scopes = SLPConfig.getGlobalSLPConfig().getConfiguredScopes();
		dispatch(new SLPServiceDeregistration(iLocale, pUrl, scopes, pAttributeIds));
	}

	/**
	 * Sends the message to the loopback SA and checks its acknowledgement (function code 5)
	 * 
	 * @param pMsg Registration or deregistration message
	 * @throws ServiceLocationException No acknowledgement, or its error code
	 */
	private void dispatch(ServiceLocationMessage pMsg) throws ServiceLocationException {
		ServiceLocationMessage srvlocmsg = MessageDispatcherStreamed.dispatchStreamMsg(SLPConfig.getLoopback(), pMsg,
				true);

		// Check if there is a valid incoming message (function code 5: service acknowledgement)
		if (srvlocmsg != null && srvlocmsg.getHeader().getFunctionCode() == 5) {
			// Check the error code
			short errorCode = srvlocmsg.getErrorCode();
			// A non-zero code in the acknowledgement is passed through unchanged as the
			// exception's error code.
			if (errorCode != 0) {
				throw new ServiceLocationException(errorCode);
			}
		} else {
			// Reaching here means there was no reply, or a reply with another function code; both
			// report the fixed code 19.
			throw new ServiceLocationException((short) 19);
		}
	}

}
