/*
 * Servlet endpoint for an XACML 1 decision service that accepts SOAP or plain XML requests. GET
 * returns a WSDL resource, triggers an update of the decision service on "reset", or otherwise
 * returns a short text. POST streams the input through an XMLChunkReader, and handlers write the
 * response XML into a PrintWriter backed by a BlockingByteArrayPullOutputStream. At the same time
 * a pooled task drains that stream's chunks to the servlet output. init must supply the decision
 * service before any request, and destroy shuts the pool down.
 */
package org.n52.security.service.pdp.xacml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMSerializer;
import org.n52.security.common.xml.DOMSerializerOptions;
import org.n52.security.common.xml.XMLChunkHandlerAdapter;
import org.n52.security.common.xml.XMLChunkReader;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.n52.security.service.config.support.AbstractSecurityServiceServlet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ServletXACML1SOAPDecisionService extends AbstractSecurityServiceServlet {

	private static final long serialVersionUID = 3063413477079261152L;

	private static final Logger LOG = Logger.getLogger(ServletXACML1SOAPDecisionService.class);

	/**
	 * This namespace is used both to match the incoming Body and as the xmlns of the Envelope
	 * written in the response.
	 */
	private static final QName SOAP_BODY = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body");

    private static final QName PDP_REQUESTSET_NAME = new QName("http://52North.org/security/decisionservice", "RequestSet");

    private static final QName PDP_RESET_NAME = new QName("http://52North.org/security/decisionservice", "Reset");

    private static final QName PDP_REQUEST_NAME =  new QName("urn:oasis:names:tc:xacml:1.0:context", "Request");
    /**
     * Also matches a Request without a namespace, so plain XACML requests lacking the context
     * namespace are evaluated too.
     */
    private static final QName PDP_REQUEST_NAME_NO_NS =  new QName("", "Request");

    private String m_wsdlPath = "/org/n52/security/service/pdp/xacml/decisionservice.wsdl";

    private XACML1DecisionService m_decisionService;
    
    /**
     * One response-writer task per POST runs here; the cached pool reuses idle threads.
     */
    private ExecutorService m_processingService = Executors.newCachedThreadPool();
    
	
	public XACML1DecisionService getDecisionService() {
		return m_decisionService;
	}

    /* (non-Javadoc)
	 * @see org.n52.security.service.config.support.AbstractSecurityServiceServlet#init(javax.servlet.ServletConfig, org.n52.security.service.config.ServiceConfig, org.n52.security.service.config.SecurityConfig)
	 */
	@Override
	protected void init(ServletConfig servletConfig, ServiceConfig serviceConfig, SecurityConfig secConfig) {
    	// The service instance must be an XACML1DecisionService, or initialisation fails with
    	// IllegalStateException.
    	if (serviceConfig != null){
            if (serviceConfig.getInstance() instanceof XACML1DecisionService){
                m_decisionService = (XACML1DecisionService) serviceConfig.getInstance();
                // WSDL path order: the servlet init parameter, then the service property, then the
                // default; null or empty values are skipped.
                String wsdlPath = servletConfig.getInitParameter("wsdlPath");
                if ((wsdlPath == null) || (wsdlPath.length() == 0)){
                	wsdlPath = (String) serviceConfig.getProperties().get("wsdlPath");
                }
                if ((wsdlPath != null) && (wsdlPath.length() > 0)){
                	this.m_wsdlPath = wsdlPath;
                }
            }
            else {
                throw new IllegalStateException("service configured under name <"+servletConfig.getServletName()+"> is not a <"+XACML1DecisionService.class.getName()+">");
            }
        }
        else {
            throw new IllegalStateException("no service with name <"+servletConfig.getServletName()+"> configured, please check your <security-config> configuration.");
        }
	}

    /* (non-Javadoc)
	 * @see org.n52.security.service.config.support.AbstractSecurityServiceServlet#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
        this.m_decisionService = null;
        this.m_processingService.shutdown();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String queryString = req.getQueryString();
        String pathInfo = req.getPathInfo();
        if (("wsdl".equalsIgnoreCase(queryString)) || ("/wsdl".equalsIgnoreCase(pathInfo))){
            // A path with a leading slash resolves from the classpath root.
            InputStream wsdlStream = this.getClass().getResourceAsStream(this.m_wsdlPath);
            if (wsdlStream == null){
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
                return;

            }
            else {
                resp.setContentType("text/xml");
                BufferedInputStream bis = new BufferedInputStream(wsdlStream);
                BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
                int bufLen;
                byte[] buf = new byte[4096];
                while ((bufLen = bis.read(buf)) != -1){
                    bos.write(buf, 0, bufLen);
                }
                bos.flush();
                bos.close();
                bis.close();
            }
        }
        else{
        	// Reset is accepted as the query string "reset" or the path info "/reset",
        	// case-insensitively.
        	if (("reset".equalsIgnoreCase(queryString)) || ("/reset".equalsIgnoreCase(pathInfo))){
        		this.getDecisionService().update();
	            resp.setContentType("text/plain;charset=UTF-8");
	            PrintWriter writer = resp.getWriter();
	            writer.write("Update called!");
	            writer.flush();
        	}
        	else {
	            resp.setContentType("text/plain;charset=UTF-8");
	            PrintWriter writer = resp.getWriter();
	            writer.write("This is the PDP Service (SOAP or plain XACML 1-XML) endpoint!");
	            writer.flush();
	            writer.close();
	        }
        }
    }

    /* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/xml;charset=UTF-8");
        // With Integer.MAX_VALUE as capacity, the put calls in write do not wait for queue space.
        // Output is handed over in 512-byte chunks.
        final BlockingByteArrayPullOutputStream chunkedOutStream = new BlockingByteArrayPullOutputStream(Integer.MAX_VALUE, 512);
        // Without autoflush, encoded bytes reach the chunk stream only when the
        // OutputStreamWriter's buffer fills or the writer is flushed or closed.
        final PrintWriter out = new PrintWriter(new OutputStreamWriter(chunkedOutStream, "UTF-8"), false);
        XMLChunkReader chunkReader = new XMLChunkReader();
        // The response mirrors the request's structure: a SOAP Body yields a new Envelope and
        // Body, and a RequestSet yields a ResponseSet, with each Request replaced by its evaluated
        // response.
        chunkReader.addHandler(SOAP_BODY, new XMLChunkHandlerAdapter() {
            @Override
            public void handleChunkStart(List currentXPath, QName handlerQName) {
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                out.write("<Envelope xmlns=\"");
                out.write(SOAP_BODY.getNamespaceURI());
                out.write("\"><Body>");
            }

            @Override
            public void handleChunkEnd(List currentXPath, QName handlerQName, String xmlChunk) {
                out.write("</Body></Envelope>");
            }
        });
        chunkReader.addHandler(PDP_REQUESTSET_NAME, new XMLChunkHandlerAdapter() {
            @Override
            public void handleChunkStart(List currentXPath, QName handlerQName) {
                out.write("<ResponseSet xmlns=\"");
                out.write(PDP_REQUESTSET_NAME.getNamespaceURI());
                out.write("\">");
            }
            @Override
            public void handleChunkEnd(List currentXPath, QName handlerQName, String xmlChunk) {
                out.write("</ResponseSet>");
            }
        });
        // Requests are handled only at chunk end, because evaluation needs the complete XML text
        // of the Request element.
        XMLChunkHandlerAdapter requestChunkHandler = new XMLChunkHandlerAdapter() {
            @Override
            public void handleChunkEnd(List currentXPath, QName handlerQName, String xmlChunk) {
                if (LOG.isDebugEnabled()){
                    LOG.debug("Evaluate incomming request: "+xmlChunk);
                }
                Document request = DOMParser.createNew().parse(new InputSource(new StringReader(xmlChunk)));
                Element response = getDecisionService().evaluate(request.getDocumentElement());
                if (LOG.isDebugEnabled()){
                    LOG.debug("Write evaluation response: "+DOMSerializer.createNew().serializeToString(response));
                }
                // The XML declaration is omitted because the response element is embedded in the
                // output stream and may be surrounded by other elements.
                DOMSerializer.createNew(DOMSerializerOptions.getDefaultOptions().omitXMLDeclaration().encodingUTF8()).serialize(response, out);
            }
        };
        chunkReader.addHandler(PDP_REQUEST_NAME, requestChunkHandler);
        chunkReader.addHandler(PDP_REQUEST_NAME_NO_NS, requestChunkHandler);
        // A Reset element updates the decision service and writes a ResetResponse with
        // success="true".
        chunkReader.addHandler(PDP_RESET_NAME, new XMLChunkHandlerAdapter() {
			@Override
			public void handleChunkEnd(List currentXPath, QName handlerQName, String xmlChunk) {
            	getDecisionService().update();
                out.write("<ResetResponse xmlns=\"");
                out.write(PDP_RESET_NAME.getNamespaceURI());
                out.write("\" success=\"true\" />");
			}
        });
        Runnable responseWriter = new Runnable(){
			@Override
			public void run() {
				try {
					ServletOutputStream sout = resp.getOutputStream();
					try {
	                	// hasNext blocks until the handlers produce a chunk and returns false only
	                	// after the end marker, which the chunk stream queues when it is closed.
	                	while (chunkedOutStream.hasNext()){
	                		byte[] chunk = (byte[])chunkedOutStream.next();
	                    	sout.write(chunk);
	                	}
					}
					finally {
						// The servlet output is flushed and closed even if a write fails; errors
						// are only logged.
						sout.flush();
						sout.close();
					}
				}
				catch (Exception e){
					LOG.error("unexpected error during writing of pdp response! Msg: "+e, e);
				}
			}
        };
        // The writer task is started before parsing, so chunks are sent to the client while they
        // are produced.
        Future responseWritingThread = this.m_processingService.submit(responseWriter);
        try {
            chunkReader.read(new InputSource(req.getInputStream()));
        } catch (Exception e) {
        	LOG.error("Could not evaluate PDP response", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            out.write("I/O Error");
        }
        finally {
        	// Closing the writer flushes buffered characters and closes the chunk stream, which
        	// queues the last partial chunk and the end marker so the writer task can finish.
        	closeSafely(out);
        }
        try {
			// Waiting here keeps doPost from returning before the response has been written;
			// failures of the task are logged as warnings.
			responseWritingThread.get();
        } catch (Exception e) {
        			LOG.warn("unexpected interception during processing of pdp response! Msg: "+e, e);
        }
    }

    /**
     * Flushes and closes the writer, ignoring any IOException, and does nothing for null.
     */
    private void closeSafely(Writer writer){
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
