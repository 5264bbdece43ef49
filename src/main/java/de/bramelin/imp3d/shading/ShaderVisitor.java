package de.bramelin.imp3d.shading;

/**
 * Visits the materials.
 */
public interface ShaderVisitor
{
	void visit (GGX shader);

	void visit (Ward shader);
}
