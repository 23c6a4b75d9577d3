package com.zenretor.workflow.impl.bpmn;

import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.ParseIssue;
import com.zenretor.workflow.impl.bpmn.xml.XmlReader;
import com.zenretor.workflow.impl.json.JsonStreamMapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads workflows from BPMN 2.0 XML and writes them as BPMN 2.0 XML. Values that have no text
 * form in BPMN are written as JSON with the given mapper.
 */
public class BpmnMapper {

  static Logger log = LoggerFactory.getLogger(BpmnMapper.class);

  protected JsonStreamMapper jsonStreamMapper;
  protected BpmnMappings bpmnMappings;

  public BpmnMapper(JsonStreamMapper jsonStreamMapper) {
    this.jsonStreamMapper = jsonStreamMapper;
    this.bpmnMappings = new BpmnMappings();
  }

  public BpmnMappings getBpmnMappings() {
    return bpmnMappings;
  }

  /** The reader used by {@link #readFromReader(Reader)}. */
  protected BpmnReaderImpl createBpmnReaderImpl() {
    return new BpmnReaderImpl(bpmnMappings, jsonStreamMapper);
  }

  /** Reads the workflow; the problems found are logged. */
  public AbstractWorkflow readFromReader(Reader reader) {
    XmlElement definitions = XmlReader.parseXml(reader);
    BpmnReaderImpl bpmnReader = createBpmnReaderImpl();
    AbstractWorkflow workflow = bpmnReader.readDefinitions(definitions);
    for (ParseIssue issue : bpmnReader.issues) {
      log.warn("BPMN {}", issue);
    }
    return workflow;
  }

  /** Reads the workflow with the given reader, which collects the problems found. */
  public AbstractWorkflow readFromString(String xmlString, BpmnReaderImpl bpmnReader) {
    XmlElement definitions = XmlReader.parseXml(new StringReader(xmlString));
    return bpmnReader.readDefinitions(definitions);
  }

  public void writeToStream(AbstractWorkflow workflow, OutputStream outputStream) {
    BpmnWriterImpl bpmnWriter = new BpmnWriterImpl(jsonStreamMapper);
    XmlElement definitions = bpmnWriter.writeDefinitions(workflow);
    bpmnWriter.writeXml(definitions, outputStream);
  }

  public String writeToString(AbstractWorkflow workflow) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    writeToStream(workflow, outputStream);
    return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
  }
}
