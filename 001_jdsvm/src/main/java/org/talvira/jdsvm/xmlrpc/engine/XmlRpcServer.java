package org.talvira.jdsvm.xmlrpc.engine;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.talvira.jdsvm.Jdsvm;

/**
 * Serves the public methods of the one Jdsvm instance over XML-RPC,
 * under the handler name "jdsvm".
 */
public class XmlRpcServer {
	static Logger logger = Logger.getLogger("XmlRpcServer");

	/**
	 * Starts the server on port 8080.
	 */
	public XmlRpcServer() {
		this(8080);
	}

	/**
	 * Starts the server on the given port.
	 */
	public XmlRpcServer(int port) {
		WebServer webServer = new WebServer(port);
		PropertyHandlerMapping mapping = new PropertyHandlerMapping() {
			/**
			 * Leaves out the methods whose parameters XML-RPC cannot carry,
			 * such as a JdsvmListener.
			 */
			protected boolean isHandlerMethod(Method method) {
				Class[] types = method.getParameterTypes();
				try {
					for (int i = 0; i < types.length; i++) {
						// A parameter type with no converter throws here. The method is then left
						// out instead of failing addHandler.
						getTypeConverterFactory().getTypeConverter(types[i]);
					}
				} catch (IllegalStateException e) {
					return false;
				}
				return super.isHandlerMethod(method);
			}
		};
		// Void methods answer null, which the client can read only with extensions on.
		mapping.setVoidMethodEnabled(true);
		mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
			public RequestProcessorFactory getRequestProcessorFactory(Class c) {
				return new RequestProcessorFactory() {
					public Object getRequestProcessor(XmlRpcRequest request) {
						// Every request goes to the one Jdsvm instance, not to a new object, so
						// all calls share its state.
						return Jdsvm.getInstance();
					}
				};
			}
		});
		try {
			mapping.addHandler("jdsvm", Jdsvm.class);
			webServer.getXmlRpcServer().setHandlerMapping(mapping);
			((XmlRpcServerConfigImpl) webServer.getXmlRpcServer().getConfig())
					.setEnabledForExtensions(true);
			webServer.start();
			logger.info("XmlRpc server started on port " + port);
		} catch (Exception e) {
			logger.error("XmlRpc server not started on port " + port + " : " + e.getMessage());
		}
	}
}
