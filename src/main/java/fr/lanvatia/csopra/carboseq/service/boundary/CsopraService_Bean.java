/*
 * Describes CsopraService to the Quarkus Arc container as a singleton bean, reporting its types,
 * scope and class. create builds instances with the no-argument constructor. get(context) asks the
 * container's active Singleton context for the instance, and that context calls create when it has
 * none. Equality rests on a fixed identifier string, and hashCode is a constant.
 */
package fr.lanvatia.csopra.carboseq.service.boundary;

import io.quarkus.arc.Arc;
import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.impl.Beans;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.arc.impl.Sets;

import jakarta.enterprise.context.spi.Context;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.CreationException;
import jakarta.inject.Singleton;

import java.util.Set;
import java.util.function.Supplier;

public class CsopraService_Bean implements InjectableBean, Supplier {
    private final Set types;

    public CsopraService_Bean() {
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            // The class is loaded without initialization through the thread's context class
            // loader. The only bean types are CsopraService and Object; any failure is rethrown
            // unchecked.
            this.types = Sets.of(new Object[]{Class.forName("fr.lanvatia.csopra.carboseq.service.boundary.CsopraService", false, contextClassLoader), Object.class});
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String getIdentifier() {
        return "GbZbVz81Roe26vKuAP19nZP6qO4";
    }

    /**
     * As a Supplier, this returns the descriptor itself, not a CsopraService.
     */
    public Object get() {
        return this;
    }

    private CsopraService doCreate(CreationalContext context) {
        return new CsopraService();
    }

    public CsopraService create(CreationalContext context) {
        CsopraService instance;
        try {
            instance = this.doCreate(context);
            return instance;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw e;
            } else {
                throw new CreationException(e);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public CsopraService get(CreationalContext context) {
        ArcContainer container = Arc.container();
        CreationalContextImpl creationalContext = new CreationalContextImpl(this);
        Context activeContext = container.getActiveContext(Singleton.class);
        return (CsopraService)activeContext.get(this, creationalContext);
    }

    public Set getTypes() {
        return this.types;
    }

    public Class getScope() {
        return Singleton.class;
    }

    public Class getBeanClass() {
        return CsopraService.class;
    }

    public boolean isSuppressed() {
        return false;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other == null) {
                return false;
            } else if (other instanceof InjectableBean) {
                // Any InjectableBean reporting the same identifier counts as equal, whatever its
                // class.
                return "GbZbVz81Roe26vKuAP19nZP6qO4".equals(((InjectableBean)other).getIdentifier());
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public int hashCode() {
        return 516336953;
    }

    public String toString() {
        return Beans.toString(this);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked throwables escape undeclared; the return type lets
        // callers write "throw rethrow(...)", so the compiler sees the path end.
        throw (T) thrown;
    }
}
