/*
 * Evaluates a dotted name: the session supplies the value of the first name, and each following
 * path element then picks a member out of the composite reached so far. eval resolves every step
 * fully and reports a failed step as a missing attribute of the first name, while partialEval asks
 * the session and each composite for a partial result instead. matches accepts an input marked as
 * any, and otherwise matches the input against the resolved value.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.AttributeMissingException;
import com.zenvolor.dmn.run.CannotResolvePathException;
import com.zenvolor.dmn.run.IdAndName;
import com.zenvolor.dmn.run.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QualifiedNameExpression implements EndpointExpression {

  private final IdAndName idAndName;
  private final List<IdAndName> pathElements;

  public QualifiedNameExpression(IdAndName idAndName, IdAndName... pathElements) {
    this(idAndName, Arrays.asList(pathElements));
  }

  public QualifiedNameExpression(IdAndName idAndName, List<IdAndName> pathElements) {
    this.idAndName = idAndName;
    // Copied so that later changes to the caller's list, or to the array behind the varargs view,
    // do not alter this expression.
    this.pathElements = new ArrayList<>(pathElements);
  }

  public DmnObject eval(Session session) {
    DmnObject topLevelObj = session.eval(idAndName);
    return navigatePath(topLevelObj);
  }

  private DmnObject navigatePath(DmnObject topLevelObj) {
    DmnObject result = topLevelObj;
    // A top-level value that is not a composite is returned as it is, and the path elements are
    // ignored.
    if (result instanceof DmnComposite) {
      for (IdAndName path : pathElements) {
        // Each step assumes the previous step produced a composite: for a.b.c, resolving b must
        // yield a composite that holds c.
        assert result instanceof DmnComposite;
        try {
          result = ((DmnComposite) result).resolveFully(path.getElementId());
        } catch (CannotResolvePathException e) {
          // The exception names the first name of the path, not the element that could not be
          // resolved.
          throw new AttributeMissingException(idAndName);
        }
      }
    }
    return result;
  }

  public DmnObject partialEval(Session session) {
    DmnObject topLevelResult = session.partialEval(idAndName);
    return navigatePathPartially(topLevelResult);
  }
  
  private DmnObject navigatePathPartially(DmnObject topLevelObj) {
    DmnObject result = topLevelObj;
    if (result instanceof DmnComposite) {
      for (IdAndName path : pathElements) {
        assert result instanceof DmnComposite;
        // Unlike navigatePath, a failed step is not converted here; whatever resolvePartially
        // returns or throws passes straight through.
        result = ((DmnComposite) result).resolvePartially(path.getElementId());
      }
    }
    return result;
  }

  public DmnLogical matches(DmnObject anInputObject, Session session) {
    // eval runs before or is applied, so a resolution error is thrown even when the input is any.
    return new DmnBoolean(anInputObject.isAny()).or(eval(session).matches(anInputObject));
  }

  /**
   * TODO: What about partial evaluation yielding a DmnConditional ?
   */
  public boolean canHandleNull() {
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((idAndName == null) ? 0 : idAndName.hashCode());
    result = prime * result + ((pathElements == null) ? 0 : pathElements.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    QualifiedNameExpression other = (QualifiedNameExpression) obj;
    if (idAndName == null) {
      if (other.idAndName != null)
        return false;
    } else if (!idAndName.equals(other.idAndName))
      return false;
    if (pathElements == null) {
      if (other.pathElements != null)
        return false;
    } else if (!pathElements.equals(other.pathElements))
      return false;
    return true;
  }

}
