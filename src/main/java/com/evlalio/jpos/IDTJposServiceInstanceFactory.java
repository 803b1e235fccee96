/*
 * Creates JavaPOS service objects by reflection. createInstance requires a serviceClass property
 * in the entry and sets tracing from the jpos properties. It then loads the named class and calls
 * its public constructor that takes a JposEntry, passing the entry itself. Any failure while
 * loading or constructing is printed and rethrown as a JposException with JPOS_E_NOSERVICE.
 */
package com.evlalio.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.util.DefaultProperties;
import jpos.util.JposProperties;
import jpos.util.tracing.Tracer;

public class IDTJposServiceInstanceFactory implements JposServiceInstanceFactory {

	public JposServiceInstance createInstance(String logicalName,
			JposEntry entry) throws JposException {
                if (!entry.hasPropertyWithName("serviceClass")) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The JposEntry does not contain the 'serviceClass' property");
		}

		JposServiceInstance serviceInstance = null;

		initTracer();
		//dynamically load the specified service
		try {
			String serviceClassName = (String) entry
					.getPropertyValue("serviceClass");
			Class serviceClass = Class.forName(serviceClassName);
			// Get the constructor taking a single JposEntry argument
			Class[] cs = new Class[1];
			cs[0] = JposEntry.class;
			Constructor ctor = serviceClass.getConstructor(cs);
			Object[] ps=new Object[1];
			ps[0]=entry  ;
			serviceInstance = (JposServiceInstance) ctor.newInstance(ps);
		}
                catch (Exception e){
			System.err.print(e);
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
			    "Could not create the service instance!", e);
		}
		return serviceInstance;
	}
	private void initTracer() {
		JposProperties props;

		props = new DefaultProperties();
		props.loadJposProperties();

		// Tracing turns on for ON or TRUE in any letter case and off when the property is absent;
		// any other defined value leaves the tracer as it was.
		if (props.isPropertyDefined("jpos.util.tracing")) {
			String tracingPropValue;

			tracingPropValue = props
					.getPropertyString("jpos.util.tracing");

			if (tracingPropValue.equalsIgnoreCase("ON")
			    || tracingPropValue.equalsIgnoreCase("TRUE")){
				Tracer.getInstance().setOn(true);
                        }
		}
		else {
			Tracer.getInstance().setOn(false);
		}

	}
}
