package pl.jaldano.ecdbc.export;

/**
 * Maps one XML tag to a database field and its type.
 */
class NodeTableDescriptor {
	/* Name of the XML tag. */
	public String tag;
	/* Name of database field, eg patient.patient_local_id. */
	public String field;
	/* Data type of the field. */
	public FieldType type;
}
