package com.zenretor.workflow.impl.data.types;

import com.zenretor.workflow.api.types.LinkType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.template.Hints;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Links (URLs) as text. In HTML templates a link becomes an anchor.
 */
public class LinkTypeImpl extends AbstractDataType<LinkType> {

  public LinkTypeImpl() {
    super(LinkType.INSTANCE);
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    if (value == null) {
      return null;
    }
    if (TextTypeImpl.isHtml(hints)) {
      String link = StringEscapeUtils.escapeHtml(value.toString());
      return "<a href=\"" + link + "\">" + link + "</a>";
    }
    return value.toString();
  }

  @Override
  public boolean isStatic() {
    return true;
  }
}
