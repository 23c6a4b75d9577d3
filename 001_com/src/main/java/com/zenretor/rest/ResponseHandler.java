/*
 * Writes a Java method's return value into the HTTP response, choosing how from the method's
 * declared return type. buildResponseHandler is called with the reflected Method, and the handler
 * it returns is then invoked with each call's RequestContext and result. Iterators, iterables and
 * other non-void objects are serialized through the JsonStreamMapper taken from Dependencies.
 * Strings and Html are written as text, and FileStream bytes are copied unchanged. Each handler
 * also logs what it sent. The file-stream and HTML handlers are shared static instances.
 */
package com.zenretor.rest;

import com.zenretor.ZenretorServlet;
import com.zenretor.util.ByteSizes;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public abstract class ResponseHandler {
  
  /**
   * Stays null in handlers built with the no-argument constructor (file stream, string, HTML),
   * none of which serialize JSON.
   */
  protected JsonStreamMapper jsonStreamMapper = null;
  
  public ResponseHandler() {
  }

  public ResponseHandler(Dependencies dependencies) {
    this.jsonStreamMapper = dependencies.get(JsonStreamMapper.class);
  }
  
  public abstract void handleResponse(RequestContext requestContext, Object responseData);

  /**
   * The checks run in order, so a type that is both Iterator and Iterable gets the Iterator
   * handler. A void method gets null, so callers must allow for no handler. Example: a method
   * returning List<User> is not a FileStream or Iterator but is Iterable, so it gets an
   * IterableHandler.
   */
  public static ResponseHandler buildResponseHandler(Dependencies dependencies, Method javaMethod) {
    ResponseHandler responseHandler = null;
    Class<?> returnType = javaMethod.getReturnType();
    if (FileStream.class.isAssignableFrom(returnType)) {
      responseHandler = FILESTREAM_HANDLER;
    } else if (Iterator.class.isAssignableFrom(returnType)) {
      responseHandler = new IteratorHandler(dependencies);
    } else if (Iterable.class.isAssignableFrom(returnType)) {
      responseHandler = new IterableHandler(dependencies);
    } else if (String.class.isAssignableFrom(returnType)) {
      responseHandler = new StringHandler(javaMethod);
    } else if (Html.class.isAssignableFrom(returnType)) {
      responseHandler = HTML_HANDLER;
    } else if (returnType != void.class) {
      responseHandler = new JsonHandler(dependencies);
    }
    return responseHandler;
  }
  
  private static class IteratorHandler extends ResponseHandler {
    public IteratorHandler(Dependencies dependencies) {
      super(dependencies);
    }
    
    @Override
    public void handleResponse(RequestContext requestContext, Object responseData) {
      handleIterator(requestContext, ((Iterator) responseData));
    }

    /**
     * The JSON array is built by hand. hasNext is checked again after each element so no separator
     * trails the last one. Example: elements a and b give "[ a, \nb ] \n", and an empty iterator
     * gives "[  ] \n".
     */
    public void handleIterator(RequestContext requestContext, Iterator iterator) {
      try {
        requestContext.setContentTypeJson();
        // The wrapper's toString() is what the debug log records after the array is written.
        Writer writer = new CopyingWriter(requestContext.getWriter());
        writer.write("[ ");
        while (iterator.hasNext()) {
          Object element = iterator.next();
          jsonStreamMapper.write(element, writer);
          if (iterator.hasNext()) {
            writer.write(", \n");
          }
        }
        writer.write(" ] \n");
        writer.flush();
        ZenretorServlet.httpLog.debug("<<< "+writer.toString());
      } catch (IOException e) {
        // Wrapped unchecked because handleResponse declares no checked exceptions.
        throw new RuntimeException("Problem streaming response: "+e.getMessage(), e);
      }
    }
  }
  
  private static class IterableHandler extends IteratorHandler {
    public IterableHandler(Dependencies dependencies) {
      super(dependencies);
    }
    
    @Override
    public void handleResponse(RequestContext requestContext, Object responseData) {
      Iterator iterator = null;
      // A null Iterable result becomes an empty JSON array rather than an error.
      if (responseData!=null) {
        iterator = ((Iterable) responseData).iterator();
      } else {
        iterator = Collections.EMPTY_LIST.iterator();
      }
      super.handleResponse(requestContext, iterator);
    }
  }
  
  private static final ResponseHandler FILESTREAM_HANDLER = new ResponseHandler() {
    @Override
    public void handleResponse(RequestContext requestContext, Object responseData) {
      try {
        FileStream fileStream = (FileStream) responseData;
        HttpServletResponse httpServletResponse = requestContext.getHttpServletResponse();
        httpServletResponse.setContentType(fileStream.contentType);
        
        if (fileStream.contentDispositionInlineFileName!=null) {
          httpServletResponse.setHeader("Content-Disposition", "inline; filename=\""+fileStream.contentDispositionInlineFileName+"\"");
        }
        if (fileStream.cacheControlMaxAgeInMillis!=null) {
          // The field is in milliseconds but max-age is in seconds, and integer division
          // truncates: 90500 ms gives max-age=90.
          httpServletResponse.setHeader("Cache-Control", "max-age="+(fileStream.cacheControlMaxAgeInMillis/1000));
        }
        
        // try-with-resources closes the source stream even if copying fails, while the servlet
        // output stream is only flushed.
        try (InputStream documentStream = fileStream.inputStream) {
          ServletOutputStream outputStream = httpServletResponse.getOutputStream();
          // Guava's copy returns the byte count, which is used only for the readable size in the
          // log line.
          long byteSize = ByteStreams.copy(documentStream, outputStream);
          outputStream.flush();
          ZenretorServlet.httpLog.debug("<<< ... streaming "+ByteSizes.getByteSizeReadable(byteSize)+" / "+fileStream.contentType+" ...");
        }
      } catch (IOException e) {
        throw new RuntimeException("Problem streaming response: "+e.getMessage(), e);
      }
    }
  };
  
  private static class StringHandler extends ResponseHandler {
    /**
     * Null means JSON content type is used instead.
     */
    String contentType = null;
    
    public StringHandler() {
    }

    public StringHandler(Method javaMethod) {
      ResponseContentType contentTypeAnnotation = javaMethod.getAnnotation(ResponseContentType.class);
      contentType = contentTypeAnnotation!=null ? contentTypeAnnotation.value() : null;
    }

    @Override
    public void handleResponse(RequestContext requestContext, Object responseData) {
      try {
        HttpServletResponse httpServletResponse = requestContext.getHttpServletResponse();
        // An explicit content type is paired with UTF-8; otherwise the request context's JSON type
        // applies.
        if (contentType!=null) {
          httpServletResponse.setContentType(contentType);
          httpServletResponse.setCharacterEncoding("UTF-8");
        } else {
          requestContext.setContentTypeJson();
        }
        Writer writer = requestContext.getWriter();
        writeResponse(writer, responseData);
        writer.flush();
        ZenretorServlet.httpLog.debug("<<<"+(contentType!=null?contentType+"<<< ":" ")+responseData);
      } catch (Exception e) {
        throw new RuntimeException("Problem streaming response: "+e.getMessage(), e);
      }
    }

    protected void writeResponse(Writer writer, Object responseData) throws IOException {
      // A non-String value throws ClassCastException here, which handleResponse wraps in a
      // RuntimeException.
      writer.write((String)responseData);
    }
  }
  
  /**
   * Shared instance whose instance initializer fixes the content type to text/html, since the
   * no-argument constructor leaves it null.
   */
  private static final ResponseHandler HTML_HANDLER = new StringHandler() {
    { contentType = "text/html"; }
    @Override
    protected void writeResponse(Writer writer, Object responseData) throws IOException {
      // A null Html result writes an empty body; otherwise its toString() output is written.
      if (responseData!=null) {
        super.writeResponse(writer, responseData.toString());
      }
    }
  };
  
  private static class JsonHandler extends ResponseHandler {
    public JsonHandler(Dependencies dependencies) {
      super(dependencies);
    }
    
    @Override
    public void handleResponse(RequestContext requestContext, Object responseData) {
      try {
        // A null result from a non-void method yields a no-content status with no body, while void
        // methods get no handler at all.
        if (responseData==null) {
          requestContext.setStatusNoContent();
          ZenretorServlet.httpLog.debug("<<< ---no-content---");

        } else {
          requestContext.setContentTypeJson();
          Writer writer = requestContext.getWriter();
          writer = new CopyingWriter(writer);

          jsonStreamMapper.write(responseData, writer);
          writer.flush();
          String responseJsonString = writer.toString();
          responseJsonString = removeSensitiveInfo(responseData, responseJsonString);
          ZenretorServlet.httpLog.debug("<<< "+responseJsonString);
        }
      } catch (IOException e) {
        throw new RuntimeException("Problem streaming response: "+e.getMessage(), e);
      }
    }
    
    /**
     * The client has already received the full JSON by now. For a Sensitive result, the object
     * itself is stripped in place and re-serialized to a fresh string, which replaces only the
     * text sent to the debug log.
     */
    private String removeSensitiveInfo(Object responseData, String responseJsonString) throws IOException {
      if (responseData instanceof Sensitive) {
        ((Sensitive)responseData).removeSensitiveInfo();
        StringWriter stringWriter = new StringWriter();
        jsonStreamMapper.write(responseData, stringWriter);
        return stringWriter.toString();
      }
      return responseJsonString;
    }
  }
}
