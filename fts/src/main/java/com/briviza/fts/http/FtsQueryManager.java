/*
 * Sends commands, file uploads, downloads and a logout to a server through one shared Commons
 * HttpClient, and turns HTTP and server failures into the application's exception types. A command
 * query is marshalled to XML and posted. The reply is unmarshalled and then checked for an error
 * element. Uploads are sent either as a multipart POST or as a PUT with a Content-Range header,
 * and a download GET is built with a Range header for the caller to run. Every request carries the
 * csrfToken held in the host parameters when that token is non-empty. manageSMCookie runs before
 * each request to reconcile duplicate SMSESSION cookies against currentCookie. The uploadPost and
 * uploadPut fields and the uploadStopped flag connect the upload methods with stopUpload.
 */
package com.briviza.fts.http;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.bean.CommandResponseError;
import com.briviza.fts.common.tool.TransfertListener;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.AuthorizationException;
import com.briviza.fts.exception.ErrorCode;
import com.briviza.fts.exception.HttpException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.tool.ClientSerializer;
import com.briviza.fts.tool.StringUtil;
import com.briviza.fts.transfer.FtsPutMethod;
import com.briviza.fts.transfer.UploadProgressImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HostParams;

/**
 * Service class for query management
 */
public class FtsQueryManager
{
    /**
     * HTTP header token that can be used to indicate a temporary transfer
     */
    public static final String TRANSFER_HEADER = "transfer-code";

    /**
     * releaseClient compares the whole logout response body with this text, trailing newline
     * included. Any other body is reported as an HttpException.
     */
    private static final String LOGOUT_RESPONSE = "Logged out\n";

    /**
     * executePut and executePost both report this status as an expired session or bad credentials.
     */
    private static final int AUTHENTICATION_ERROR_CODE = 401;

    /**
     * Value of valid http code
     */
    private static final int SUCCESS_CODE = 200;

    /**
     * HTTP codes returned when the proxy authentication fails
     */
    private static final int PROXY_AUTHENTICATION_ERROR_CODE1= 407;
   
    /**
     * executePut and executePost treat a 403 the same way as a 407, so either one is reported as a
     * proxy authentication failure.
     */
    private static final int PROXY_AUTHENTICATION_ERROR_CODE2= 403;

    private static final String VERSION = "4.1";

    /**
     * The version is appended with no separator. The header is set on command, upload and download
     * requests, but not on the logout or token-fetch GETs.
     */
    private static final String USER_AGENT = "SecureTransport/FTSJavaAPI"+VERSION;
    
    /**
     * Holds the cookies in its state and the csrfToken in its host configuration parameters. The
     * builders, the executors and manageSMCookie all read these.
     */
    private HttpClient client;

    /**
     * Set by both POST upload methods so that stopUpload can abort the request. It is not reset
     * after the upload ends.
     */
    private PostMethod uploadPost;

    /**
     * Set by performUploadPutQuery so that stopUpload can abort the PUT. Like uploadPost, it keeps
     * its value after the upload finishes.
     */
    private FtsPutMethod uploadPut;
    
    /**
     * Handed only to the ResumeFilePart of multipart POST uploads; PUT uploads do not use it.
     */
    private TransfertListener transfertListener;

    /**
     * Reset only at the start of performUploadPutQuery. It is read only in executePut's
     * IOException handler, where an aborted PUT is turned into a successful response.
     */
    private boolean uploadStopped = false;

    /**
     * The SMSESSION cookie this manager treats as current. manageSMCookie compares its value with
     * duplicates to decide which one to drop.
     */
    private Cookie currentCookie;

    /**
     * Default constructor
     * 
     * @param client
     *            instance of HttpClient to use
     */
    public FtsQueryManager(HttpClient client)
    {
        this.client = client;
        
        // If the state holds several SMSESSION cookies, the loop keeps the last one found. If it
        // holds none, currentCookie stays null until manageSMCookie adopts one.
        Cookie[] cookies = this.client.getState().getCookies();
        for (int i = 0; i < cookies.length; i++)
        {
            if(cookies[i].getName().equals("SMSESSION"))
                this.currentCookie = cookies[i];
        }
    }

    /**
     * Perform a query associated with the specified CommandQuery
     * 
     * @param command
     *            CommandQuery to execute
     * @return Response of the query
     * @throws HttpException
     *             if a HTTP error occurs
     * @throws ApplicationException
     *             if an error occurs in the application
     * @throws AuthorizationException
     *             if an error of authorization occurs
     * @throws AuthenticationException
     *             if an error of authentication occurs
     */
    public CommandResponse performPostQuery(CommandQuery command)
            throws HttpException, NetworkException, ApplicationException,
            AuthorizationException, AuthenticationException
    {
        PostMethod post = buildPostMethod(command);

        // executePost throws on any status other than 200, so the application-level check below
        // only ever sees an unmarshalled 200 reply.
        CommandResponse response = executePost(post);

        analyzeApplicationError(response);

        return response;
    }

    /**
     * Execute an upload query
     * 
     * @param localFilePath
     *            local file path
     * @param remoteFilePath
     *            remote file path to save
     * @param startIndex
     *            value of index to resume the transfert (0 = begin the transfert)
     * @return response of the query
     * @throws HttpException
     * @throws NetworkException
     * @throws ApplicationException
     * @throws AuthorizationException
     * @throws AuthenticationException
     */
    public CommandResponse performUploadPostQuery(String localFilePath, String remoteFilePath, long startIndex)
            throws HttpException, NetworkException, ApplicationException,
            AuthorizationException, AuthenticationException
    {
        CommandResponse response = null;

        // Stored in the field before execution so that a concurrent stopUpload can abort this
        // request.
        uploadPost = buildUploadPostMethod(localFilePath, remoteFilePath, startIndex);

        response = executePost(uploadPost);

        analyzeApplicationError(response);
        
        return response;
    }
    
    /**
     * Builds and sends exactly the same multipart request as performUploadPostQuery, including the
     * command-name header value upload.
     */
    public CommandResponse performMovePostQuery(String localFilePath, String remoteFilePath, long startIndex)
            throws HttpException, NetworkException, ApplicationException,
            AuthorizationException, AuthenticationException
    {
            CommandResponse response = null;

            uploadPost = buildUploadPostMethod(localFilePath, remoteFilePath, startIndex);

            response = executePost(uploadPost);

            analyzeApplicationError(response);
            
            return response;
    }

    /**
     * Execute an upload query
     * 
     * @param localFilePath
     *            local file path
     * @param remoteFilePath
     *            remote file path to save
     * @param startIndex
     *            value of index to resume the transfert (0 = begin the transfert)
     * @param progress
     *            progress upload information
     * @return response of the query
     * @throws HttpException
     * @throws NetworkException
     * @throws ApplicationException
     * @throws AuthorizationException
     * @throws AuthenticationException
     */
    public CommandResponse performUploadPutQuery(String localFilePath, String remoteFilePath, long startIndex, UploadProgressImpl progress)
            throws HttpException, NetworkException, ApplicationException,
            AuthorizationException, AuthenticationException
    {
        CommandResponse response = null;

        // Cleared before the new PUT starts; otherwise a stop requested during an earlier upload
        // would make a real network failure of this one look like success.
        uploadStopped = false;
        uploadPut = buildUploadPutMethod(localFilePath, remoteFilePath, startIndex, progress);

        response = executePut(uploadPut);

        analyzeApplicationError(response);

        return response;
    }

    /**
     * Stop the current upload in progress
     */
    public void stopUpload()
    {
        // Set before aborting, so that the IOException raised by the abort is already seen as
        // user-requested when executePut handles it.
        uploadStopped = true;
        if (uploadPost != null){
            uploadPost.abort();
        }
        if (uploadPut != null){
            uploadPut.abort();
        }
    }
    
    /**
     * Performs the same steps as stopUpload, aborting whichever upload method is stored.
     */
    public void stopMove()
    {
    		uploadStopped = true;
    		if (uploadPost != null){
    			uploadPost.abort();
    		}
        
    		if (uploadPut != null){
    			uploadPut.abort();
    		}
    }   
   
    /**
     * Build Http Put with the file information
     * @param localFilePath
     * 		 local file path
     * @param remoteFilePath
     * 			remote file path
     * @return	Http Put Method
     * @throws ApplicationException
     */
    private FtsPutMethod buildUploadPutMethod(String localFilePath, String remoteFilePath, long startIndex,
			UploadProgressImpl progress) throws ApplicationException
    {
        File file = new File(localFilePath);
        
        long fileLength = 0;
        // File.length() gives 0 for a missing file, which leads to a header of bytes 0--1/0 and a
        // Content-Length of 0.
        long size = file.length();
        
        HostParams params = this.client.getHostConfiguration().getParams();
        // Cast to String, so any other object stored under this key fails with a
        // ClassCastException.
        String token = (String) params.getParameter("csrfToken");
        
        //Encode the remote path for the request URI
		String path = this.encodePath(remoteFilePath);
		
		FtsPutMethod put = null;

		put = new FtsPutMethod(localFilePath, path, startIndex, progress);
		if(!StringUtil.isNullOrEmpty(token))
			put.setQueryString("csrfToken=" + token);
		
		// For a 1000-byte file resumed at 400, this gives bytes 400-999/1000. The branch below
		// then sets the Content-Length to 600.
		String header = "bytes " + startIndex + "-" + (size-1) + "/" + size;
		
		// Both branches equal size - startIndex, since a startIndex of 0 leaves size unchanged.
		if(startIndex != 0)
			fileLength = size - startIndex;
		else
			fileLength = size;

		put.setRequestHeader("Content-Length", String.valueOf(fileLength));
		put.setRequestHeader("Content-Range", header);
		put.setRequestHeader("Content-Disposition", "X-Process");
		put.setRequestHeader("Features", "DNDISP;UPDISP");
        put.setRequestHeader("User-Agent", USER_AGENT);

		return put;
	}

    private PostMethod buildUploadPostMethod(String localFilePath, String remoteFilePath, long startIndex)
            throws ApplicationException
    {
        // The token lookup matches the other builders, so uploads carry the same csrfToken query
        // parameter as commands.
        HostParams params = client.getHostConfiguration().getParams(); 
        String token = (String) params.getParameter("csrfToken");
        
        PostMethod post = null;
        
        post = new PostMethod();
        
        if(!StringUtil.isNullOrEmpty(token))
        	post.setQueryString("csrfToken="+token);
        
        File file = new File(localFilePath);
        String append = "false";
        
        // The server is told to append only when resuming past byte 0. ResumeFilePart separately
        // skips the first startIndex bytes of the local file.
        if(startIndex >0)
        	append ="true";
        
        post.setRequestHeader("command-name", "upload");
        post.setRequestHeader("User-Agent", USER_AGENT);
        
        ResumeFilePart filePart;
		try {
			// The multipart field name is the local file's base name, and the part sends only the
			// bytes from startIndex onward.
			filePart = new ResumeFilePart(file.getName(), file, startIndex);
			
			if (transfertListener != null)
	            filePart.setTransfertListener(transfertListener);
			
			// Form fields are sent in this order: target path, append flag, then the file data.
			Part[] parts = { new StringPart("targetPath", remoteFilePath), new StringPart("append", append),
						     filePart };
			
			post.setRequestEntity(new MultipartRequestEntity(parts, post
					.getParams()));
		} catch (FileNotFoundException e) {
			// FilePart's constructor throws FileNotFoundException when the path is not a readable
			// file; that is reported here as NOT_FILE_ERROR.
			throw new ApplicationException(ApplicationErrorCode.NOT_FILE_ERROR, e);
		}
      
        return post;
    }

    /**
     * Get the http client to allow more invocation
     * 
     * @return the httpClient
     */
    public HttpClient getHttpClient()
    {
        return client;
    }

    private void analyzeApplicationError(CommandResponse response)
            throws ApplicationException, AuthorizationException
    {
        // An error element takes precedence over the succeed flag, so a reply carrying an error is
        // rejected even if it also claims success.
        CommandResponseError responseError = response.getError();
        
        if (responseError != null)
        {
            // Only the no-right access code becomes an AuthorizationException. Every other error
            // code is wrapped with its message in an ApplicationException.
            if(responseError.getErrorCode() == ApplicationErrorCode.ACCESS_DENIED_NO_RIGHT.getCode())
            {
                throw new AuthorizationException(
                        responseError.getMessage(), responseError.getErrorCode());
            }
            else{
                throw new ApplicationException(new ErrorCode(responseError.getErrorCode(),
                                                            responseError.getMessage()));
            }
        }
        else if (!response.hasSucceed())
        {
            // A reply with neither an error element nor success is reported as a generic internal
            // error with no server message.
            throw new ApplicationException(
                    ApplicationErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Execute a Put method
     * @param put
     * 		query to execute
     * @throws AuthenticationException
     *		If the session has expired
     * @throws NetworkException
     * @throws HttpException
     */
    private CommandResponse executePut(FtsPutMethod put)
            throws HttpException, NetworkException, AuthenticationException, ApplicationException
    {
        try
        {
        	
        	// Runs before each execution so that at most one duplicate SMSESSION cookie is dropped
        	// before the request goes out.
        	manageSMCookie();
        	
            client.executeMethod(put);
            
            // The PUT response body is never read; success is decided from the status code alone.
            int code = put.getStatusCode();
            
            if(code != SUCCESS_CODE)
            {
                if (code == AUTHENTICATION_ERROR_CODE)
                {
                    throw new AuthenticationException("Login failed, Check credentials or the session has expired", 0);
                }
                // A 401 has already thrown above, so this branch separates proxy failures from all
                // remaining codes.
                if (code == PROXY_AUTHENTICATION_ERROR_CODE1 || code == PROXY_AUTHENTICATION_ERROR_CODE2)
                {
                    throw new AuthenticationException("ProxyAuthentication has failed", 0);
                }                
                else
                {
                    throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, "http code="+code);
                }
            }
            else{
                // The success response is built locally with command name upload rather than
                // parsed from the server.
                CommandResponse response = new CommandResponse();
                response.setCommandName("upload");
                response.setSucceed(true);

                return response;
            }         
        }
        catch (org.apache.commons.httpclient.HttpException e)
        {
            // Commons HttpException is a subclass of IOException, so it must be caught before the
            // IOException handler to keep its own error code.
            throw new HttpException(e.getMessage(), ApplicationErrorCode.HTTP_ERROR.getCode(), e);
        }
        catch (IOException e)
        {
            //An upload aborted by the user is reported as a success
            if (uploadStopped)
            {
                // Aborting the PUT makes the client throw an IOException. When stopUpload set the
                // flag, that is reported as a completed upload instead of a network error.
                CommandResponse response = new CommandResponse();
                response.setCommandName("upload");
                response.setSucceed(true);

                return response;
            }
            else
                throw new NetworkException(e.getMessage(), ApplicationErrorCode.NETWORK_ERROR.getCode(), e);
        }
        finally
        {
            // Runs on success and on every exception path, returning the connection whether the
            // upload finished, failed or was aborted.
            put.releaseConnection();
        }
    }
    /**
     * Execute a post method
     * 
     * @param post
     *            query to execute
     * @return response of the query
     * @throws AuthenticationException
     *             If the session has expired
     * @throws NetworkException
     * @throws HttpException
     */
    private CommandResponse executePost(PostMethod post)
            throws HttpException, NetworkException, AuthenticationException, ApplicationException
    {
        String response = null;
        InputStream stream = null;
        InputStreamReader streamReader = null;
        int code = 0;
        
        try
        {
        	// The cookie fix-up happens inside the try block, so a runtime failure in it is
        	// wrapped by the Throwable handler below.
        	manageSMCookie();
        	
            client.executeMethod(post);

            stream = post.getResponseBodyAsStream();

            // The reader uses the platform default charset, while requests are sent as ISO-8859-1.
            streamReader = new InputStreamReader(stream);

            // The body is read before the status is checked, so error statuses can include the
            // server text in the exception message.
            response = readFully(streamReader);

            code = post.getStatusCode();
        }
        catch (org.apache.commons.httpclient.HttpException e)
        {
            throw new HttpException(e.getMessage(), ApplicationErrorCode.HTTP_ERROR.getCode(), e);
        }
        catch (IOException e)
        {
            throw new NetworkException(e.getMessage(), ApplicationErrorCode.NETWORK_ERROR.getCode(), e);
        }
        catch (Throwable t)
        {
            // Any other failure, including runtime exceptions from reading the body, is wrapped as
            // INTERNAL_ERROR.
            throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, new Exception(t));
        }
        // Release current connection to the connection pool once you are done
        finally
        {
            // The connection is released and both streams are closed here; close failures are
            // swallowed so they cannot hide the exception already being thrown.
            post.releaseConnection();
            
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (IOException e)
            {
                //We ignore this error
            }
            
            try
            {
                if (streamReader != null)
                    streamReader.close();
            }
            catch (IOException e)
            {
                //We ignore this error
            }
        }

        if(code == SUCCESS_CODE)
        {
            // Unmarshalling runs outside the try block, so its exceptions propagate unchanged.
            CommandResponse commandResponse = ClientSerializer.unmarshallCommandResponse(response);

            return commandResponse;
        }
        else
        {
            if (code == AUTHENTICATION_ERROR_CODE)
            {
                throw new AuthenticationException("Login failed, Check credentials or the session has expired", 0);                
            }
            if (code == PROXY_AUTHENTICATION_ERROR_CODE1 || code == PROXY_AUTHENTICATION_ERROR_CODE2)
            {
                throw new AuthenticationException("ProxyAuthentication has failed", 0);
            }              
            else
            {
                // The whole response body goes into the message, so large error pages end up in
                // the exception text.
                throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, 
                                               "http code=" + code + " response="+response);
            }
        }

    }

    /**
     * Build a PostMethod
     * Build the request for response not compressed
     * 
     * @param command
     *            command to send
     * @return PostMethod representing the request
     * @throws ApplicationException
     */
    private PostMethod buildPostMethod(CommandQuery command) throws ApplicationException
    {
        
        HostParams params = this.client.getHostConfiguration().getParams(); 
        String token = (String) params.getParameter("csrfToken");
        
        PostMethod post = null;
        
        post = new PostMethod();
        if(!StringUtil.isNullOrEmpty(token))
        	post.setQueryString("csrfToken="+token);
        
        String xmlRequest = ClientSerializer.marshallCommandQuery(command);

        // Entity, in the charset of the Content-type header
        StringRequestEntity requestEntity;
        try
        {
            // The entity charset matches the Content-type header set below; both are ISO-8859-1.
            requestEntity = new StringRequestEntity(xmlRequest, "text/xml", "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, e);
        }

        post.setRequestEntity(requestEntity);

        // Header
        post.setRequestHeader("Content-type", "text/xml; charset=ISO-8859-1");
        // The server reads the command name from this header as well as from the XML body.
        post.setRequestHeader("command-name", command.getName());
        post.setRequestHeader("User-Agent", USER_AGENT);
        
        // Custom headers are applied after the standard ones. Because setRequestHeader replaces a
        // header of the same name, a custom User-Agent or Content-type overrides the default.
        Iterator it = command.getCustomHeaders().keySet().iterator();
        while (it.hasNext()){
        	String key = (String) it.next();
        	post.setRequestHeader(key, (String)command.getCustomHeaders().get(key));
        }

        // Proxy Settings
        if (client.getHostConfiguration().getProxyHost() != null){
           // Added only when the host configuration names a proxy host.
           post.setRequestHeader("Proxy-Connection", "Keep-Alive");
        }
        
        return post;
    }

    /**
     * Build a GetMethod with the Features, User-Agent and Range headers
     * 
     * @param remoteFile the remote file to treat
     * @return GetMethod representing the request
     * @throws ApplicationException 
     */
    public GetMethod buildGetMethod(String remoteFile, long startIndex) throws ApplicationException
    {
    	// The cookie fix-up happens here at build time, not at execution, because the caller runs
    	// the returned GetMethod and must release its connection.
    	manageSMCookie();
    	
    	String path = this.encodePath(remoteFile);
    	
        HostParams params = this.client.getHostConfiguration().getParams(); 
        String token = (String) params.getParameter("csrfToken");
        
    	GetMethod get = new GetMethod(path);
    	if(!StringUtil.isNullOrEmpty(token))
    		get.setQueryString("csrfToken="+token);
    	get.addRequestHeader("Features", "DNDISP;UPDISP");
        get.addRequestHeader("User-Agent", USER_AGENT);
        
        // Open-ended range: a startIndex of 400 gives bytes=400-, which asks for everything from
        // byte 400 to the end. A startIndex of 0 requests the whole file.
        String header = "bytes=" + startIndex + "-";

        get.addRequestHeader("Range", header);

    	return get;
    }
    
    private String encodePath(String path) throws ApplicationException
    {
    	String uri = null;
    	try 
    	{
    		
			// The path is passed as a scheme-specific part with no scheme or fragment, so
			// characters illegal in a URI are percent-quoted. For example, /dir/my file.txt
			// becomes /dir/my%20file.txt.
			URI theUri = new URI(null, path, null);
			
			uri = theUri.toString();
			
		} catch (URISyntaxException e)
		{
			// A path the URI class cannot accept surfaces as INTERNAL_ERROR, and the PUT or GET is
			// never built.
			throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, e);
		}
		
		return uri;
    	
    }

    /**
     * Execute a logout query
     * 
     * @throws HttpException
     * @throws NetworkException
     */
    public void releaseClient() throws HttpException, NetworkException
    {
    	HostParams params = client.getHostConfiguration().getParams();
        
    	String token = (String) params.getParameter("csrfToken");
        
        if(StringUtil.isNullOrEmpty(token)){
        	// When no token is stored, one extra GET is made to scrape it from a server page
        	// before logging out.
        	token = getToken();
        }
        GetMethod query = new GetMethod("/?logout&csrfToken="+token);

    	// Redirects and authentication are disabled, so the body compared with LOGOUT_RESPONSE
    	// comes from the logout URL itself.
    	query.setFollowRedirects(false);
        query.setDoAuthentication(false);

        // A snapshot taken before the request; the finally block expires these same cookie
        // objects.
        Cookie[] cookies = this.client.getState().getCookies();

        Date expiredDate = new Date();

        try
        {
        	manageSMCookie();
        	
            client.executeMethod(query);

            InputStream responseStream = query.getResponseBodyAsStream();

            InputStreamReader inputStreamReader = new InputStreamReader(responseStream);

            String response = readFully(inputStreamReader);

            // The streams are closed only on the normal path; on an exception only the connection
            // is released.
            responseStream.close();
            inputStreamReader.close();
            
            if (!response.equals(LOGOUT_RESPONSE))
                throw new HttpException("the logout process did not complete correctly", 0);
        }
        catch (org.apache.commons.httpclient.HttpException e)
        {
            throw new HttpException(e.getMessage(), ApplicationErrorCode.HTTP_ERROR.getCode(), e);
        }
        catch (IOException e)
        {
            throw new NetworkException(e.getMessage(), ApplicationErrorCode.NETWORK_ERROR.getCode(), e);
        }
        // Clear the cookies at local level
        finally
        {
            query.releaseConnection();

          // The purge runs before the expiry dates below are set, so it removes only cookies that
          // had already expired. The cookies marked here stay in the state until a later purge.
          this.client.getState().purgeExpiredCookies();

          //expire the session cookies on client-side
            for (int i = 0; i < cookies.length; i++)
            {
                // Only the FDX and SMSESSION cookies are expired, whether or not the logout
                // succeeded.
                if (cookies[i].getName().equals("FDX") ||
                		cookies[i].getName().equals("SMSESSION") ){
                    cookies[i].setExpiryDate(expiredDate);
                }

            }
        }
    }
    
    private String getToken() throws HttpException, NetworkException {
    	String csrfToken = null;
    	// A bare GET on the configured host, without following redirects or authenticating. Its
    	// body is then scanned for the token.
    	GetMethod query = new GetMethod();
    	query.setFollowRedirects(false);
        query.setDoAuthentication(false);
    	
        try
        {
        	manageSMCookie();
        	
        	client.executeMethod(query);
        	
        	csrfToken = getToken(query);
        	
        	if(StringUtil.isNullOrEmpty(csrfToken)){
            	query.setQueryString("csrfToken="+csrfToken);
            	query.setFollowRedirects(false);
                query.setDoAuthentication(false);
        	}
        } catch (org.apache.commons.httpclient.HttpException e)
        {
            throw new HttpException(e.getMessage(), ApplicationErrorCode.HTTP_ERROR.getCode(), e);
        }
        catch (IOException e)
        {
            throw new NetworkException(e.getMessage(), ApplicationErrorCode.NETWORK_ERROR.getCode(), e);
        } catch (AuthenticationException e) {
			// A parsing failure from the helper is reported to callers as a network error.
			throw new NetworkException(e.getMessage(), ApplicationErrorCode.NETWORK_ERROR.getCode(), e);
		}
        finally
        {
            query.releaseConnection();
        }
        
        return csrfToken;
    }

    /**
     * read complete stream
     * 
     * @param input
     *            the input to read
     * @return complete string read
     * @throws IOException
     *             if io error occurs
     */
    private String readFully(Reader input) throws IOException
    {
        // Reads in 4096-character chunks until read returns -1. An empty input gives an empty
        // string.
        StringBuffer ret = new StringBuffer();
        char[] buffer = new char[4096];
        int nbRead;

        while ((nbRead = input.read(buffer)) != -1)
        {
            ret.append(buffer, 0, nbRead);
        }

        return ret.toString();
    }

    /**
     * Parses the token from a page body. For example, from var x; csrfToken value, "k9"; end, the
     * text from csrfToken onward is split on semicolons. The piece containing value has its first
     * comma plus three characters skipped, is trimmed, and is cut at the next quote, giving k9. A
     * later matching piece overwrites an earlier one. The marker must not sit at index 0 of the
     * body, and value must not start its piece.
     */
    private String getToken(GetMethod get) throws AuthenticationException
    {
        String response = null;
        String tokenString = null;
        InputStream stream = null;  
        String csrfToken = null;
        InputStreamReader streamReader = null;
        
        try
        {        	
            stream = get.getResponseBodyAsStream();

            if(stream!=null){
            	streamReader = new InputStreamReader(stream);
            	response = readFully(streamReader);
            }
            
            if(!StringUtil.isNullOrEmpty(response) && response.indexOf("csrfToken")>0){
            	tokenString = response.substring(response.indexOf("csrfToken"));
            	String[] tokenS = tokenString.split(";");
            	for (String tokenTemp:tokenS){
                    if(tokenTemp.indexOf("value") >0 ){
                        csrfToken = tokenTemp.substring(tokenTemp.indexOf(",")+3);
                        csrfToken = csrfToken.trim();
                    	// A piece that has no quote left after the cut raises a
                    	// StringIndexOutOfBoundsException, which is not caught here.
                    	csrfToken = csrfToken.substring(0,csrfToken.indexOf("\""));
                    }
            	 
                }
            }
        }
        
        catch (IOException e)
        {
            // Read failures are turned into an AuthenticationException with code 0. The public
            // getToken rethrows it as a network error.
            throw new AuthenticationException("Get token failed", 0);
        }
        return csrfToken;
    }


    /**
     * Set a transfertListener that allow to follow the transfert
     * 
     * @param transfertListener
     */
    public void setTransfertListener(TransfertListener transfertListener)
    {
        // Affects only POST uploads built after this call; an upload already built keeps the
        // listener it had.
        this.transfertListener = transfertListener;
    }

    /**
     * Keeps a single SMSESSION cookie in the client state. With no current cookie, it adopts the
     * last one found. Otherwise, when duplicates exist, it records the first and last positions.
     * If the first matches the current value (case-insensitive), the first is dropped and the last
     * becomes current; otherwise the last is dropped. For example, with [A=v1, B, C=v2] and a
     * current value of v1, it removes A, makes C current and leaves [B, C]. With three duplicates,
     * only one is removed per call.
     */
    private void manageSMCookie()
    {
    	Cookie[] cookies = this.client.getState().getCookies();
    	
    	if (this.currentCookie == null)
    	{
    		// Diagnostic output goes to standard output only when FtsClientImpl's verbose flag is
    		// set.
    		if(FtsClientImpl.VERBOSE_MODE)
    			System.out.println("ManageSMCookie null");

    		for (int i = 0; i < cookies.length; i++)
            {
                if(cookies[i].getName().equals("SMSESSION"))
                    this.currentCookie = cookies[i];
            }
    	}
    	else
    	{
    		if(FtsClientImpl.VERBOSE_MODE)
    			System.out.println("ManageSMCookie not null");

    		int countSMCookies = 0;
    		int idCookie1 = -1;
    		int idCookie2 = -1;
    		
    		for(int i=0; i<cookies.length; i++)
    		{
    			if(cookies[i].getName().equals("SMSESSION"))
    			{
    				countSMCookies++;
    				if (idCookie1 == -1)
    					idCookie1 = i;
    				else
    					idCookie2 = i;
    			}
    		}
    	
    		if (countSMCookies > 1){
    			
    			//Id du cookie à supprimer
    			int del = -1;
    			
    			if (cookies[idCookie1].getValue().equalsIgnoreCase(this.currentCookie.getValue()))
    			{
    				del = idCookie1;
    				this.currentCookie = cookies[idCookie2];
    			}
    			else
    			{
    				del = idCookie2;
    				this.currentCookie = cookies[idCookie1]; 
    			}
    			
				//Clean
    			this.client.getState().clearCookies();
				
    			for (int i = 0; i < cookies.length; i++)
				{
					if(i != del)
						this.client.getState().addCookie(cookies[i]);
				}
    		}
    	}
    }
}
