/*
 * The double-dispatch target of LightBase.accept, with CurveLight as its one kind of light.
 */
package de.bramelin.imp3d.shading;

import de.bramelin.imp3d.objects.CurveLight;

/**
 * Visits the lights.
 */
public interface LightVisitor
{
	void visit (CurveLight light);
}
