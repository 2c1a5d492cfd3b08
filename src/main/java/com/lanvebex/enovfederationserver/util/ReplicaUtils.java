package com.lanvebex.enovfederationserver.util;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFData;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.pprgenericws.ReplicaHolder;
import com.lanvebex.pprgenericws.pprreplica.AggregationType;
import com.lanvebex.pprgenericws.pprreplica.AttributeDef;
import com.lanvebex.pprgenericws.pprreplica.AttributeDefList;
import com.lanvebex.pprgenericws.pprreplica.AttributeType;
import com.lanvebex.pprgenericws.pprreplica.ClassDef;
import com.lanvebex.pprgenericws.pprreplica.Instance;
import com.lanvebex.pprgenericws.pprreplica.InstanceSet;
import com.lanvebex.pprgenericws.pprreplica.Model;
import com.lanvebex.pprgenericws.pprreplica.ModelSet;
import com.lanvebex.pprgenericws.pprreplica.Replica;
import com.lanvebex.pprgenericws.pprreplica.exceptions.ArgumentException;
import com.lanvebex.pprgenericws.pprreplica.exceptions.ArgumentNullException;

import java.io.FileReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.utils.Base64;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Converts between Rich Object XML, FFGroup and Replica. Every conversion runs a schema pass,
 * which builds the class definitions and sets the holder, before an instance pass, which fills
 * values. Group results are 0 for object, 1 for data, 2 for status and -1 on error.
 */
public class ReplicaUtils {
    //
    // methods converting RichObjects to a ReplicaHolder object
    //

    /**
     * Fills the replica held by the holder with the instances of the Rich Object document.
     */
    public static int instanceRO2Replica(Document Xml_RichObject, ReplicaHolder holder) {
		return instanceRO2Replica(Xml_RichObject.getDocumentElement(),holder);
	}

    /**
     * Fills the replica held by the holder with the instances of the Rich Object element.
     * Returns 0 for an object group, 1 for a data group, 2 for a status group, -1 on error.
     */
    public static int instanceRO2Replica(Element Xml_RichObject, ReplicaHolder holder) {
        // get the replica associated with this replica holder
        Replica Replica = (Replica) holder.getValue();
        // The replica is created by the schema pass, so -1 here means that pass has not run or
        // failed.
        if (Replica == null) return -1;

        // get the Rich Object group
        Element Xml_Group = DOM.getElementByTag(Xml_RichObject,"Group");
        if (Xml_Group == null) return -1;

        // get the group type
        // NOTE : type may be empty too (for write ...)
        String Type_Group = Xml_Group.getAttribute("Type");

        // is it an object group?
        if (Type_Group.equals("OBJ"))
        {
            // enumerate the children objects
            NodeList Children = Xml_Group.getChildNodes();
            // Only element children are converted; whitespace text and comments between objects
            // are skipped.
            for (int i=0; i<Children.getLength(); i++) {
                Node Xml_Node = Children.item(i);
                if (Xml_Node.getNodeType() == Node.ELEMENT_NODE)
                    instanceRO2ReplicaObj((Element)Xml_Node,Replica,false);
            }

            // set the replica holder state to "Objects Group"
            return 0;
        }

        // is it a data group?
        else if (Type_Group.equals("DATA"))
        {
            // get the data reference
            Node Xml_Data = DOM.getElementByTag(Xml_Group,"Data");
            if (Xml_Data == null) return -1;

            // get the encoded data stream
            Node Xml_EncodedData = Xml_Data.getFirstChild();
            if (Xml_EncodedData == null) return -1;

            // get the encoded data stream
            String EncodedStream = Xml_EncodedData.getNodeValue();
            if (EncodedStream == null) return -1;

            // decode the stream from the data
            byte[] DecodedStream = Base64.decode(EncodedStream.getBytes());

            // create a default instance to hold this buffer
            Instance Instance = Replica.getModels().getItem("PPRGWData").createInstance();
            Instance.setValue("Stream",DecodedStream);

            // set the replica holder state to "Data Group"
            return 1;
        }

        // is it a status group?
        else if (Type_Group.equals("STAT"))
        {
            // get the status element
            Element Xml_Status = DOM.getElementByTag(Xml_Group,"Status");
            if (Xml_Status == null) return -1;

            // create a default instance to hold this buffer
            Instance Instance = Replica.getModels().getItem("PPRGWStatus").createInstance();
            // The status code is copied as a string and is not parsed.
            Instance.setValue("Code",Xml_Status.getAttribute("Code"));
            // The message must be the first child and a text node. If Status has no child, Message
            // is left unset.
            CharacterData TextNode = (Text) Xml_Status.getFirstChild();
            if (TextNode != null)
            {
                String Msg = TextNode.getData();
                if (Msg == null) Msg = "";
                Instance.setValue("Message",Msg);
            }

            // set the replica holder state to "Status Group"
            return 2;
        }

        return -1;
    }

    // insert an object instance (and sub-instances recursively) in the replica,
    // as well as any related instances
	private static Instance instanceRO2ReplicaObj(Element Xml_RichObj, Replica Replica, boolean insert) {
        // get the object's instance values
        Instance Instance = null;

        // is it a rich object?
        String TagName = Xml_RichObj.getTagName();
        // Elements without the RichObject prefix return null, and callers skip them.
        if (!TagName.startsWith("RichObject:")) return null;

        // get the class name
        String ClassName = TagName.substring(TagName.indexOf(":") + 1, TagName.length());

        // get the UID provided with this object
        String ID = Xml_RichObj.getAttribute("UUID");

		// create the object instance
		Model model = Replica.getModels().getItem(ClassName);
		ClassDef classDef = model.getClassDef();
		Instance = model.createInstance();
		if (ID != null) Instance.setID(ID);

		// should the operation create the object instance?
		if (insert)
		{
			// create a new instance (discard the old contents)
			model.getInstances().remove(Instance);
			Replica.commit();
		}

        // enumerate the sub-elements (attributes and/or related objects)
        NodeList Children = Xml_RichObj.getChildNodes();
        for (int i = 0; i < Children.getLength(); i++) {
            if (Children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element Xml_Element = (Element) Children.item(i);

                // -- attribute? --------------------------------------------
                String ElName = Xml_Element.getTagName();
                if (ElName.startsWith("RichAtt:")) {
                    // get the attribute name
                    String AttName = ElName.substring(ElName.indexOf(":") + 1, ElName.length());

                    // get the attribute definition
                    AttributeDef attrDef = classDef.getAttributes().getItem(AttName);

                    // get the attribute value
                    CharacterData TextNode = (Text) Xml_Element.getFirstChild();
                    // An element with no child node sets no value at all. Only the first child is
                    // read, and it must be a text node, otherwise the cast throws
                    // ClassCastException.
                    if (TextNode != null) {
                        String Value = TextNode.getData();
                        if (Value == null) Value = "";

						// The choice between a scalar and an array follows the class definition,
						// not this element. An object that holds the attribute only once still
						// lands in the array branch if any object of the class repeated it during
						// the schema pass.
						if (!attrDef.isMultiValuated()) {
							// Text that does not parse as a number throws NumberFormatException.
							// This is not caught anywhere in this class, so it aborts the whole
							// conversion.
							if (attrDef.getAttributeType() ==  AttributeType.Double) {
								Instance.setValue(AttName, new Double(Value));
							}
							else if (attrDef.getAttributeType() == AttributeType.Integer) {
								Instance.setValue(AttName, new Integer(Value));
							}
							else if (attrDef.getAttributeType() == AttributeType.String) {
								Instance.setValue(AttName, Value);
							}
							else if (attrDef.getAttributeType() == AttributeType.Binary) {
								// Binary attributes carry Base64 text, and the decoded bytes are
								// what gets stored.
								Instance.setValue(AttName, Base64.decode(Value.getBytes()));
							}
						}
						else	// multivalued attribute
						{
							// add the new value to the attribute
                            Object[] objValues = (Object[]) Instance.getValue(AttName);
                            if (objValues != null)
                            {
								Vector MainValue = toVector(objValues);

								if (attrDef.getAttributeType() == AttributeType.Double)
								{
									// convert the value to double and add it to the attribute
									MainValue.addElement(new Double(Value));

									// convert the main value & additional values to a single array
									objValues = new Double[MainValue.size()];
								}
								else if (attrDef.getAttributeType() == AttributeType.Integer)
								{
									// convert the value to integer and add it to the attribute
									MainValue.addElement(new Integer(Value));

									// convert the main value & additional values to a single array
									objValues = new Integer[MainValue.size()];
                                }
                                else if (attrDef.getAttributeType() == AttributeType.String)
                                {
                                    // add the value to the attribute
                                    MainValue.addElement(Value);

                                    // convert the main value & additional values to a single array
                                    objValues = new String[MainValue.size()];
                                }
                                else if (attrDef.getAttributeType() == AttributeType.Binary)
                                {
                                    // add the value to the attribute
                                    MainValue.addElement(Base64.decode(Value.getBytes()));

                                    // get the length of the longest byte array
                                    int MaxLen = 0;
                                    for (int j = 0; j < MainValue.size(); j++)
									{
										byte[] b = (byte[])MainValue.elementAt(j);
										if (b.length > MaxLen) MaxLen = b.length;
                                    }
                                    objValues = new byte[MainValue.size()][MaxLen];
								}

								// convert the main value & additional values to a single array
								MainValue.copyInto(objValues);
								Instance.setValue(AttName, objValues);
                            }
                            else if (attrDef.getAttributeType() == AttributeType.Double)
                            {
								// create a new array of type double & set the main value
								objValues = new Double[1];
								objValues[0] = new Double(Value);
								Instance.setValue(AttName, objValues);
                            }
                            else if (attrDef.getAttributeType() == AttributeType.Integer)
                            {
                                // create a new array of type integer & set the main value
                                objValues = new Integer[1];
                                objValues[0] = new Integer(Value);
                                Instance.setValue(AttName, objValues);
                            }
                            else if (attrDef.getAttributeType() == AttributeType.String)
                            {
                                // create a new array of type string & set the main value
                                objValues = new String[1];
                                objValues[0] = Value;
                                Instance.setValue(AttName, objValues);
                            }
                            else if (attrDef.getAttributeType() == AttributeType.Binary)
                            {
                                // create a new array of byte arrays & set the main value
                                objValues = new byte[1][1];
                                objValues[0] = Base64.decode(Value.getBytes());
                            }

                            Instance.setValue(AttName, objValues);
                        }
                    }
                }

                // -- related object? --------------------------------------------
                else if (ElName.startsWith("RichObject:")) {
                    // set the related instance recursively
                    Instance RelatedInstance = instanceRO2ReplicaObj(Xml_Element, Replica, true);

                    // add the reference of this instance to the related instances
                    if (RelatedInstance != null) {
                        // add this instance to the main object
                        Instance[] UniqueValue = null;

						// get the values of the related object(s)
                        Instance[] Elements = (Instance[]) Instance.getValue("GWRELATION");
                        if (Elements !=  null)
						{
							// convert the main value & additional values to a single array
                            Vector MainValue = toVector(Elements);

							// Add this element to the main value
							MainValue.addElement(RelatedInstance);

							// convert the main value & additional values to a single array
							UniqueValue = new Instance[MainValue.size()];
							MainValue.copyInto(UniqueValue);
						}
						else
						{
							// create a one element array
							UniqueValue = new Instance[1];
							UniqueValue[0] = RelatedInstance;
						}

						// set the object's value
						Instance.setValue("GWRELATION", UniqueValue);
					}
				}
			}
		}

		return Instance;
	}

	/**
	 * Builds a Replica containing the schema (class definitions) described by the
	 * Rich Object document and stores it in the ReplicaHolder.
	 * Returns 0 for an object group, 1 for a data group, 2 for a status group, -1 on error.
	 */
	public static int schemaRO2Replica(Document Xml_RichObject, ReplicaHolder holder)
	{
		return schemaRO2Replica(Xml_RichObject.getDocumentElement(),holder);
	}

	/**
	 * Builds a Replica containing the schema (class definitions) described by the
	 * Rich Object element and stores it in the ReplicaHolder.
	 * Returns 0 for an object group, 1 for a data group, 2 for a status group, -1 on error.
	 */
	public static int schemaRO2Replica(Element Xml_RichObject, ReplicaHolder holder)
	{
		// get the Rich Object group
		Element Xml_Group = DOM.getElementByTag(Xml_RichObject,"Group");
		if (Xml_Group == null) return -1;

		// get the group type
		// NOTE : type may be empty too (for write ...)
		String Type_Group = Xml_Group.getAttribute("Type");

		// getAttribute returns an empty string when Name is missing, so the replica is named
		// "Replica".
		String replicaName = Xml_Group.getAttribute("Name");

		// Create a new replica
		Replica Replica = new Replica();
		Replica.setName((replicaName == null || replicaName.length() == 0) ? "Replica" : replicaName);

		// is it an object group?
		if (Type_Group.equals("OBJ"))
		{
			// enumerate the children objects
			NodeList Children = Xml_Group.getChildNodes();
			for (int i=0; i<Children.getLength(); i++)
			{
				Node Xml_Node = Children.item(i);
				if (Xml_Node.getNodeType() == Node.ELEMENT_NODE)
					schemaRO2ReplicaObj((Element)Xml_Node,Replica);
			}

			// set the replica holder state to "Objects Group"
			holder.setValue(Replica);

			return 0;
		}

		// is it a data group?
		else if (Type_Group.equals("DATA"))
		{
			// get the data reference
			Node Xml_Data = DOM.getElementByTag(Xml_Group,"Data");
			if (Xml_Data == null) return -1;

			// get the encoded data stream
			Node Xml_EncodedData = Xml_Data.getFirstChild();
			if (Xml_EncodedData == null) return -1;

			// get the encoded data stream
			String EncodedStream = Xml_EncodedData.getNodeValue();
			if (EncodedStream == null) return -1;

			// decode the stream from the data
			byte[] DecodedStream = Base64.decode(EncodedStream.getBytes());

			// generate the data class : PPRGWData
			// this will be used as a bean for the purpose of data access
			ClassDef clazz = new ClassDef("PPRGWData");
			Model model = new Model(clazz);
			Replica.getModels().add(model);

			// add the data stream as an attribute
			AttributeDef Att = new AttributeDef("Stream",AttributeType.Binary);
			clazz.getAttributes().add(Att);

			// set the replica holder state to "Data Group"
			holder.setValue(Replica);

			return 1;
		}

		// is it a status group?
		else if (Type_Group.equals("STAT"))
		{
			// get the status element
			Element Xml_Status = DOM.getElementByTag(Xml_Group,"Status");
			if (Xml_Status == null) return -1;

			// generate the status class : PPRGWStatus
			// this will be used as a bean for the purpose of data access
			ClassDef clazz = new ClassDef("PPRGWStatus");
			Model model = new Model(clazz);
			Replica.getModels().add(model);

			// add the status message as an attribute
			AttributeDef Att = new AttributeDef("Message",AttributeType.String);
			clazz.getAttributes().add(Att);

			// add the status code
			Att = new AttributeDef("Code",AttributeType.String);
			clazz.getAttributes().add(Att);

			// set the replica holder state to "Status Group"
			holder.setValue(Replica);

			return 2;
		}

		return -1;
	}

	/**
	 * recursively add the description of an object and its related sub-objects
	 * together into a Replica object
	 */
	private static void schemaRO2ReplicaObj(Element Xml_RichObj, Replica Replica) {
		// is it a rich object?
		String TagName = Xml_RichObj.getTagName();
		if (!TagName.startsWith("RichObject:")) return;

		// get the class name
		String ClassName = TagName.substring(TagName.indexOf(":") + 1, TagName.length());

		ClassDef clazz;

		// does this class already exist?
		Model model =Replica.getModels().getItem(ClassName);
		if (model == null)
		{
			// create a new class definition
			clazz =  new ClassDef(ClassName);
			model = new Model(clazz);
			Replica.getModels().add(model);
		} else
			clazz = model.getClassDef();

		// AttNames is rebuilt for every object, so only a name repeated inside the same object
		// makes the attribute multi-valued. Two Color elements in one object turn Color
		// multi-valued; one Color in each of two sibling objects leaves it single-valued. Once
		// set, multi-valuation is never cleared for the class.
		Hashtable AttNames = new Hashtable();

		// enumerate the sub-elements
		Node Xml_Node;
		Element Xml_Element;
		NodeList Children = Xml_RichObj.getChildNodes();
		for (int i=0; i<Children.getLength(); i++)
		{
			Xml_Node = Children.item(i);

			if (Xml_Node.getNodeType() == Node.ELEMENT_NODE)
			{
				Xml_Element = (Element)Xml_Node;

				// -- attribute? --------------------------------------------
				String ElName = Xml_Element.getTagName();
				if (ElName.startsWith("RichAtt:"))
				{
					// get the attribute name & type
					String AttName = ElName.substring(ElName.indexOf(":")+1,ElName.length());
					String Type = Xml_Element.getAttribute("Type");

					// does this attribute already exist?
					AttributeDef Att = clazz.getAttributes().getItem(AttName);
					if (Att == null)
					{
						AttributeType attType;
						// Type codes map as NUM to Double, INT to Integer and BIN to Binary; any
						// other code, including STR or a missing code, gives String. The type is
						// fixed by the first occurrence, and a later element with a different Type
						// does not change it.
						if (Type.equals("NUM"))
							attType = AttributeType.Double;
						else if (Type.equals("INT"))
							attType = AttributeType.Integer;
						else if (Type.equals("BIN"))
							attType = AttributeType.Binary;
						else
							attType = AttributeType.String;

						// create the attribute
						AttributeDef newAtt = new AttributeDef(AttName, attType);
						clazz.getAttributes().add(newAtt);

						// remember the attribute so that a repeated occurrence
						// in this object makes it multi-valued
						AttNames.put(AttName,new Integer(1));
					}
					else
					{
						// if this attribute is already known, make it multi-value
						if (AttNames.containsKey(AttName))
							Att.setMultiValuation(true);
						else
							AttNames.put(AttName,new Integer(1));
					}
				}

				// -- related object? --------------------------------------------
				else if (ElName.startsWith("RichObject:"))
				{
					// get the name of the related object
					String RelClassName = ElName.substring(ElName.indexOf(":")+1,ElName.length());

					// create the definition for the related class (recursivily)
					schemaRO2ReplicaObj(Xml_Element,Replica);

					// add this value to the relationship attribute
					AttributeDef Att = clazz.getAttributes().getItem("GWRELATION");
					// Each class has at most one relation attribute, GWRELATION, which is a
					// multi-valued composition. Its target list gathers every child class name
					// once. Children Part, Part and Doc give the targets Part and Doc.
					if (Att == null)
					{
						// create relation attribute
						Att = new AttributeDef("GWRELATION",AttributeType.Relationship);
						Att.setAggregationType(AggregationType.Composition);
						Att.setMultiValuation(true);
						clazz.getAttributes().add(Att);

						// set the target classes
						Att.setTargetNames(new String[] {RelClassName});
					}
					else
					{
						// convert the main value & additional values to a single array
						Vector MainValue = toVector(Att.getTargetNames());

						// add the value if it has not already been found
						if (!MainValue.contains(RelClassName))
						{
							MainValue.addElement(RelClassName);

							// convert the main value & additional values to a single array
							String[] UniqueValue = new String[MainValue.size()];
							MainValue.copyInto(UniqueValue);

							// update the attribute definition
							Att.setTargetNames(UniqueValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Convert the document to a Replica holder object and returns its XML repr
	 */
	public static String RO2ReplicaXML(Document Xml_RichObject) {
		// The schema pass must run before the instance pass because only the schema pass puts a
		// Replica into the holder. If it returns -1 the holder stays empty, the instance pass also
		// returns -1, and the cast below yields null, so getXml throws NullPointerException.
		// Return codes are not checked here.
		ReplicaHolder holder = new ReplicaHolder();
		schemaRO2Replica(Xml_RichObject,holder);
		instanceRO2Replica(Xml_RichObject,holder);
		return ((Replica)holder.getValue()).getXml(true);
	}

	/**
	 * Convert the rich object element to a Replica holder object and returns its
	 * XML representation
	 */
	public static String RO2ReplicaXML(Element Xml_RichObject)
	{
		ReplicaHolder holder = new ReplicaHolder();
		schemaRO2Replica(Xml_RichObject,holder);
		instanceRO2Replica(Xml_RichObject,holder);
		return ((Replica)holder.getValue()).getXml(true);
	}

	/**
	 * Convert the document to a Replica holder object and get its XSD MODEL.
	 */
	public static String RO2ReplicaXSD(Document Xml_RichObject)
	{
		ReplicaHolder holder = new ReplicaHolder();
		schemaRO2Replica(Xml_RichObject,holder);
		instanceRO2Replica(Xml_RichObject,holder);
		return ((Replica)holder.getValue()).getXsd();
	}

	/**
	 * Convert the document to a Replica holder object and returns a the XSD representation
	 * of the model
	 */
	public static String RO2ReplicaXSD(Element Xml_RichObject) {
		ReplicaHolder holder = new ReplicaHolder();
		schemaRO2Replica(Xml_RichObject, holder);
		instanceRO2Replica(Xml_RichObject, holder);
		return ((Replica) holder.getValue()).getXsd();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // methods converting ReplicaHolder instances into FFGroups
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reads a Replica XML stream and converts its instances into an object FFGroup.
     */
    public static FFGroup convertReplica2FFGroup(String XmlReplica) {
        // Bad input is reported inside the returned group rather than thrown.
        if (XmlReplica == null)
            return new FFGroup(new ArgumentNullException());

        // A stream that cannot be read as a replica yields a group carrying an ArgumentException.
        Replica replica = Replica.readFromXmlString(XmlReplica);
        if (replica == null)
            return new FFGroup(new ArgumentException("Invalid Replica XML Stream"));

        // create a new group
        FFGroup objGroup = new FFGroup(FFGroup.Type_Object, replica.getName());

        ModelSet models = replica.getModels();
        // Every model is converted, including PPRGWData and PPRGWStatus, and all instances go into
        // one object group. The status code is set to 0 only when at least one instance exists.
        for (int classIndex=0; classIndex< models.getCount(); classIndex++)
        {
            Model model = models.getItem(classIndex);

            // enumerate the instances
            InstanceSet instances = model.getInstances();
            for (int instanceIndex=0; instanceIndex<instances.getCount(); instanceIndex++) {
                // get the instance in the replica
                Instance instance = instances.getItem(instanceIndex);

                // get the object instance values
                FFObject ffObj = instanceReplica2FFGroupObj(instance);

                // add the object to the objects group
                objGroup.addObject(ffObj);

                // status is OK
                objGroup.setStatusCode(0);
            }
        }

        return objGroup;
    }

    /**
     * Converts a FFGroup into a Replica and returns its XML, or an empty string on failure.
     */
    public static String convertFFGroup2Replica(FFGroup ffGroup) {
        // An empty string signals failure; getXml is called only when the conversion returned true
        // and the holder holds a replica.
        String sReplicaXML = "";

        // create and detect the replica from the FF group
        ReplicaHolder replicaH = new ReplicaHolder();
        boolean b = FFGroup2Replica(ffGroup, replicaH);

		if (b) {
			Replica replica = (Replica) replicaH.getValue();
			if (replica != null)
				sReplicaXML = replica.getXml(true);
		}

		return sReplicaXML;
	}

	/**
	 *	recursively convert a replica instance and its related instances
	 *	into a FFObject
	 */
	private static FFObject instanceReplica2FFGroupObj(Instance instance) {
		// The instance ID is cast to a byte array and then decoded as UTF-8 into the UUID meta
		// entry.
		byte[] id;
		ClassDef clazz = instance.getClassDef();

		// get the object id if any (should not be null ...)
		id = (byte[])instance.getID();

		// get this class attributes
		AttributeDefList Attributes = clazz.getAttributes();

		// create a new FF group for this object
		String ClassName = clazz.getClassName();
		FFObject ffObj = new FFObject(ClassName);

		// process the attributes
		for (int attIndex=0; attIndex<Attributes.getCount(); attIndex++)
		{
			AttributeDef attDef = Attributes.getItem(attIndex);
			AttributeType attType = attDef.getAttributeType();

			// get the attribute name
			String attName = attDef.getAttributeName();

			// get the instance value
			Object objValue = instance.getValue(attName);


			// relation attributes become sub-objects
			if (attType == AttributeType.Relationship)
			{
				// get the objects
                Instance[] Objects = (Instance[]) objValue;

                // add them as sub-objects
                if (Objects != null)
					for (int i=0; i<Objects.length; i++)
						ffObj.addObject(instanceReplica2FFGroupObj(Objects[i]));

				continue;
			}

			// create a new atribute (may be multi valued)
			FFAtt ffAtt = new FFAtt(attName);
			FFAtt newAtt;

			// is this attribute multi-valued?
			if (attDef.isMultiValuated())
			{
				// add all the values; an instance without any leaves the attribute empty
                Object[] objValues = (Object[]) objValue;
                for (int i=0; objValues != null && i<objValues.length; i++) {
                    if (objValues[i] != null && attType != AttributeType.Binary)
					{
                        // create a new value and add it to the FF att
						ffAtt.addValue(new FFValue(objValues[i].toString()));
					}
					// create a binary value
					else if (attType == AttributeType.Binary)
					{
                        ffAtt.addValue(new FFValue((byte[]) objValues[i]));
					}
				}

				// add the new attribute to the current ff object
				newAtt = ffObj.addAtt(ffAtt);
			}
			else
			{
				// A null single value still adds the attribute, only with no value, so every
				// defined attribute appears on the FFObject.
				if (objValue != null && attType != AttributeType.Binary) {
                    // create a new value and add it to the FF att
                    ffAtt.addValue(new FFValue(objValue.toString()));
                } else if (attType == AttributeType.Binary) {
                    ffAtt.addValue(new FFValue((byte[]) objValue));
				}

				// add the new attribute to the current ff object
				newAtt = ffObj.addAtt(ffAtt);
			}

			// get the attribute type
			if (attType == AttributeType.Double)
				newAtt.setType("NUM");
			else if (attType == AttributeType.Integer)
				newAtt.setType("INT");
			else if (attType == AttributeType.String)
				newAtt.setType("STR");
			else if (attType == AttributeType.Binary)
				newAtt.setType("BIN");
        }

        // add the object ID to the meta of the new FFgroup object
        if (id != null && id.length > 0) {
            // add the object UUID in the meta of the FFobject
            try {
                ffObj.addMeta("UUID", new String(id, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                System.err.println(e.getMessage());
                System.err.println("Invalid Replica ID:\n" + id);
            }
        }

        return ffObj;
    }

    //
    // methods converting FF groups to a ReplicaHolder
    //

	/**
	 * This document contains the FF group to be converted to a Replica
	 * T - IN:  FFGroup
	 * T - OUT: ReplicaHolder containing a Replica object
	 */
	public static int schemaFFGroup2Replica(FFGroup Xml_FFGroup, ReplicaHolder holder)
	{
		// check if the FF Group is not null
		if (Xml_FFGroup == null) return -1;

		// get the group type
		// NOTE : type may be empty too (for write ...)
		String Type_Group = Xml_FFGroup.getType();

		// get the group Name
		String Name_Group = Xml_FFGroup.getName();

		// create a new classrepository for this replica set
		Replica Replica = new Replica();
		// An empty or null group name falls back to "Replica", as in the Rich Object path.
		Replica.setName((Name_Group == null || Name_Group.length() == 0) ? "Replica" : Name_Group);

		// is it an object group?
		if (Type_Group.equals(FFGroup.Type_Object))
		{
			// enumerate the children objects
			Vector children = Xml_FFGroup.getObjects();
			for (int i=0; i<children.size(); i++)
				schemaFFGroup2ReplicaObj((FFObject)children.elementAt(i),Replica);

			// set the replica holder state to "Objects Group"
			holder.setValue(Replica);

			return 0;
		}

		// is it a data group?
		else if (Type_Group.equals(FFGroup.Type_Data))
		{
			// generate the data class : PPRGWData
			// this will be used as a bean for the purpose of data access
			ClassDef clazz = new ClassDef("PPRGWData");
			Model model = new Model(clazz);
			Replica.getModels().add(model);

			// add the data stream as an attribute
			AttributeDef Att = new AttributeDef("Stream", AttributeType.Binary);
			clazz.getAttributes().add(Att);

			// set the replica holder state to "Data Group"
			holder.setValue(Replica);

			return 1;
		}

		// is it a status group?
		else if (Type_Group.equals("STAT"))
		{
			// generate the status class : PPRGWStatus
			// this will be used as a bean for the purpose of data access
			ClassDef clazz = new ClassDef("PPRGWStatus");
			Model model = new Model(clazz);
			Replica.getModels().add(model);

			// add the status message as an attribute
			AttributeDef Att = new AttributeDef("Message", AttributeType.String);
			clazz.getAttributes().add(Att);

			// add the status code
			Att = new AttributeDef("Code", AttributeType.String);
			clazz.getAttributes().add(Att);

			// set the replica holder state to "Status Group"
			holder.setValue(Replica);

			return 2;
		}
		return -1;
	}

	/**
	 *	Recursively add the description of an object and its related sub-objects
	 *	together into a Replica object
	 */
	private static void schemaFFGroup2ReplicaObj(FFObject Xml_FFObject, Replica Replica) {
		// the object name is given by the type attribute of the FF Group node.
		String TagName = Xml_FFObject.getType();

		// get the class name
		String ClassName = TagName;

		ClassDef clazz;

		// does this class already exist?
		Model model = Replica.getModels().getItem(ClassName);
		if (model == null)
		{
			// create a new class definition
			clazz =  new ClassDef(ClassName);
			model = new Model(clazz);
			Replica.getModels().add(model);
		}
		else
			clazz = model.getClassDef();

		// enumerate the sub-elements
		Vector children = Xml_FFObject.getObjects();
		for (int i=0; i<children.size(); i++)
		{
			FFObject curObj = (FFObject) children.elementAt(i);
			// get the name of the related object
			String RelClassName = curObj.getType();

			// create the definition for the related class (recursivily)
			schemaFFGroup2ReplicaObj(curObj,Replica);

			// add this value to the relationship attribute
			AttributeDef Att = clazz.getAttributes().getItem("GWRELATION");
			if (Att == null)
			{
				// create relation attribute
				Att = new AttributeDef("GWRELATION",AttributeType.Relationship);
				Att.setAggregationType(AggregationType.Composition);
				Att.setMultiValuation(true);
				clazz.getAttributes().add(Att);

				// set the target classes
				Att.setTargetNames(new String[] {RelClassName});
			}
			else
			{
				// convert the main value & additional values to a single array
				Vector MainValue = toVector(Att.getTargetNames());

				// add the value if it has not already been found
				if (!MainValue.contains(RelClassName))
				{
					MainValue.addElement(RelClassName);

					// convert the main value & additional values to a single array
					String[] UniqueValue = new String[MainValue.size()];
					MainValue.copyInto(UniqueValue);

					// update the attribute definition
					Att.setTargetNames(UniqueValue);
				}
			}
		}

		// enumerate the attributes
		Vector ffAtts = Xml_FFObject.getAtts();
		for (int i=0; i<ffAtts.size(); i++)
		{
			FFAtt currentFFAtt = (FFAtt) ffAtts.elementAt(i);

			// get the attribute name & type
			String AttName = currentFFAtt.getName();
			String Type = currentFFAtt.getType();

			// does this attribute already exist?
			AttributeDef Att = clazz.getAttributes().getItem(AttName);
			if (Att == null)
			{
				// convert the att type
				AttributeType attType;
				if (Type.equals("NUM"))
					attType = AttributeType.Double;
				else if (Type.equals("INT"))
					attType = AttributeType.Integer;
				else if (Type.equals("BIN"))
					attType = AttributeType.Binary;
				else
					attType = AttributeType.String;

				// create the attribute
				AttributeDef newAtt = new AttributeDef(AttName, attType);
				clazz.getAttributes().add(newAtt);
                // In the FF path an attribute becomes multi-valued when one of its FFAtt entries
                // carries more than one value, e.g. values a and b. This differs from the Rich
                // Object path, which looks for a repeated attribute element. The flag is only ever
                // switched on, so one such object makes the attribute multi-valued for the whole
                // class.
                Vector values = currentFFAtt.getValues();
                if (values != null) {
                    if (values.size() > 1)
                        newAtt.setMultiValuation(true);
                }
            } else {
                Vector values = currentFFAtt.getValues();
                if (values != null) {
                    if (values.size() > 1)
                        Att.setMultiValuation(true);
                }
            }
        }
    }

	/**
	 * Fills the replica held by the holder with the instances of the FF group.
	 * Returns 0 for an object group, 1 for a data group, 2 for a status group, -1 on error.
	 */
	public static int instanceFFGroup2Replica(FFGroup Xml_FFGroup, ReplicaHolder holder)
	{
		// get the replica associated with this replica holder
		Replica Replica = (Replica) holder.getValue();
		if (Replica == null) return -1;

		// get the FF group type
		String Type_Group = Xml_FFGroup.getType();

		// is it an object group?
		if (Type_Group.equals(FFGroup.Type_Object))
		{
			// enumerate the children objects
			Vector children = Xml_FFGroup.getObjects();
			for (int i=0; i<children.size(); i++)
				instanceFFGroup2ReplicaObj((FFObject) children.elementAt(i),Replica,false);

			// set the replica holder state to "Objects Group"
			return 0;
		}

		// is it a data group?
		else if (Type_Group.equals(FFGroup.Type_Data))
		{
			// get the data reference
			FFData ffData = Xml_FFGroup.getData();
			if (ffData == null) return -1;

			// get the encoded data stream (already decoded and stored into the FFData object
			byte[] DecodedStream = ffData.getData();

            // create an instance to hold this buffer
			Instance instance = Replica.getModels().getItem("PPRGWData").createInstance();
			instance.setValue("Stream",DecodedStream);

			// set the replica holder state to "Data Group"
			return 1;
		}

		// is it a status group?
		else if (Type_Group.equals(FFGroup.Type_Status))
		{
			// create a default instance to hold this buffer
			Instance Instance = Replica.getModels().getItem("PPRGWStatus").createInstance();
			int status = Xml_FFGroup.getStatusCode();
			Instance.setValue("Code","" + status);
			String Msg = Xml_FFGroup.getStatusMsg();
			if (Msg == null) Msg = "";
			Instance.setValue("Message",Msg);

			// set the replica holder state to "Status Group"
			return 2;
		}

		return -1;
	}

	/**
	 * insert an object instance (and its sub-objects recursively) in the replica
	 */
	private static Instance instanceFFGroup2ReplicaObj(FFObject Xml_FFObject, Replica Replica, boolean insert)
	{
		// get the xml object name & id
		String TagName = Xml_FFObject.getType();
		// The ID is set only when it is non-empty.
		byte[] ID = Xml_FFObject.getID();

		// get the object's instance values
		Instance Instance = null;

		// get the class name
		String ClassName = TagName;

		// create or get the object instance
		Model model = Replica.getModels().getItem(ClassName);
		ClassDef clazz = model.getClassDef();
		Instance = model.createInstance();
		if (ID != null && ID.length > 0)
			Instance.setID(ID);

		// should the operation create the object instance?
		if (insert)
		{
			// create the new instance (discard the old contents)
			model.getInstances().remove(Instance);
			Replica.commit();
		}

		// enumerate the attributes
		Vector ffAtts = Xml_FFObject.getAtts();
		for (int i=0; i<ffAtts.size(); i++)
		{
			// get the current attribute
			FFAtt currentFFAtt = (FFAtt) ffAtts.elementAt(i);

			// get the attribute name
			String AttName = currentFFAtt.getName();
			AttributeDef Att = clazz.getAttributes().getItem(AttName);

			// get the attribute values !!
			Vector MainValue = currentFFAtt.getValues();
			// Attributes without values leave the instance value unset.
			if (MainValue != null && MainValue.size() > 0)
			{
				// is this attribute multi-valued?
				if (Att.isMultiValuated())
				{
					Vector additionalValues = new Vector();

					// get the instance value
					Object[] Arr = new Object[0];
					// Arr is rebuilt and stored after every value, so the value left on the
					// instance is the last array, which holds all values in order. For Integer
					// values "1" and "2" it ends as Integer[]{1, 2}.
					for (int j=0; j<MainValue.size(); j++)
					{
						// get the current value
						FFValue curFFValue = (FFValue) MainValue.elementAt(j);

						if (Att.getAttributeType() ==  AttributeType.Double)
						{
							// convert the value to double and add it to the attribute
							additionalValues.addElement(new Double(curFFValue.getValue()));

							// convert the main value & additional values to a single array
							Arr = new Double[additionalValues.size()];
						}
						else if (Att.getAttributeType() == AttributeType.Integer)
						{
							// convert the value to integer and add it to the attribute
							additionalValues.addElement(new Integer(curFFValue.getValue()));

							// convert the main value & additional values to a single array
							Arr = new Integer[additionalValues.size()];
						}
						else if (Att.getAttributeType() == AttributeType.String)
						{
							// add the value to the attribute
							additionalValues.addElement(curFFValue.getValue());

							// convert the main value & additional values to a single array
							Arr = new String[additionalValues.size()];
						}
						else if (Att.getAttributeType() == AttributeType.Binary)
						{
							// add the value to the attribute
							additionalValues.addElement(Base64.decode(curFFValue.getValue().getBytes()));

							// get the length of the longest byte array
							int MaxLen = 0;
							for (int k=0; k<additionalValues.size(); k++)
							{
								byte[] b = (byte[])additionalValues.elementAt(k);
								if (b.length > MaxLen) MaxLen = b.length;
							}
							Arr = new byte[additionalValues.size()][MaxLen];
						}

						// convert the main value & additional values to a single array
						additionalValues.copyInto(Arr);

						Instance.setValue(AttName, Arr);
					}
				}
				else
				{
					// take the first value
					FFValue currentValue = (FFValue)MainValue.elementAt(0);
					// Only the first value is used for a single-valued attribute, and any further
					// values are dropped. A null value becomes 0 for Double and Integer attributes
					// and an empty string for String attributes.
					String RawValue = currentValue.getValue();
					String Value = RawValue == null ? "" : RawValue;

					if (Att.getAttributeType() ==  AttributeType.Double)
						Instance.setValue(AttName, RawValue == null ? new Double(0) : new Double(Value));
					else if (Att.getAttributeType() == AttributeType.Integer)
						Instance.setValue(AttName, RawValue == null ? new Integer(0) : new Integer(Value));
					else if (Att.getAttributeType() == AttributeType.String)
						Instance.setValue(AttName, Value);
					else if (Att.getAttributeType() == AttributeType.Binary)
						Instance.setValue(AttName, Base64.decode(Value.getBytes()));
				}
			}
		}

		// enumerate the children objects
		Vector children = Xml_FFObject.getObjects();
		for (int i=0; i<children.size(); i++)
		{
			// get the current sub-object
			FFObject currentFFObj = (FFObject)children.elementAt(i);

			// create or modify the current related object instance
			Instance RelatedInstance = instanceFFGroup2ReplicaObj(currentFFObj, Replica, true);
			if (RelatedInstance != null)
			{
				// link the related object to the current instance
				Instance[] UniqueValue = null;

				// get the values of the related object(s)
                Instance[] Elements = (Instance[]) Instance.getValue("GWRELATION");
                if (Elements != null) {
                    // convert the main value & additional values to a single array
                    Vector MainValue = toVector(Elements);

                    // Add this element to the main value
                    MainValue.addElement(RelatedInstance);

                    // convert the main value & additional values to a single array
                    UniqueValue = new Instance[MainValue.size()];
                    MainValue.copyInto(UniqueValue);
                } else {
                    // create a one element array
                    UniqueValue = new Instance[1];
                    UniqueValue[0] = RelatedInstance;
                }
                Instance.setValue("GWRELATION", UniqueValue);
            }
        }

        // return the instance value
        return Instance;
    }

	/**
	 * Takes a FFGroup as its parameter and generates a ReplicaHolder object
	 */
	public static boolean FFGroup2Replica(FFGroup group, ReplicaHolder holder)
	{
		// convert the schema of this object to populate the replica holder
		schemaFFGroup2Replica(group,holder);

		// add the values for this instance
		int rc = instanceFFGroup2Replica(group,holder);

		// no problem? the state of the ReplicaHolder has been set
		if (rc >= 0)
			return true;
		else
			return false;
	}

	/**
	 * This is the inverse of the schema type codes; Relationship and any other type give STR.
	 */
	public static String AttDef2FFAttType(AttributeType aType) {
		if (aType ==  AttributeType.Double)
			return "NUM";
		else if (aType == AttributeType.Integer)
			return "INT";
		else if (aType == AttributeType.Binary)
			return "BIN";
		else
			return "STR";
	}

	/**
	 * Convert a uid object to a FFObject.
	 */
	public static FFObject uid2FFObject(Object uid) {
		FFObject obj = null;

		String uuid = null;
		// A byte array uid is read as Base64 text of a UTF-8 FFObject description, and a String
		// uid is used as it is. Any other type leaves uuid null, so the StringReader constructor
		// fails, the error is logged and null is returned.
		if (uid instanceof byte[]) {
			try {
				// decode the Base64 stream
				byte[] temp = Base64.decode((byte[]) uid);

				// get the whole ID object string back
				uuid = new String(temp, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				System.err.println("Error decoding the object Uid: " +
						e.getMessage());
			}
		} else if (uid instanceof String)
			uuid = (String) uid;

		// read the string and convert it to a FFobj
		try {
			// read the object description
			obj = new FFObject(new StringReader(uuid));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.err.println("Invalid object Uid:\n" + uuid);
		}

		// Null means the uid could not be parsed into an FFObject.
		return obj;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // test methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // create an object to be added to the test object list
    protected static FFObject createFFObject(String type, String id) {
        FFObject ffObj = new FFObject(type);
        ffObj.addAtt(new FFAtt("key1-" + id, "val1-" + id));
        ffObj.addAtt(new FFAtt("key2-" + id, "val2-" + id));
        new FFAtt("key2-" + id, "val2+-" + id);
        return ffObj;
    }

    /**
     * Null input gives null, so callers must pass a non-null array when they go on to use the
     * result.
     */
    private static Vector toVector(Object[] arr) {
        if (arr == null)
            return null;

        Vector vec = new Vector(arr.length);
        for (int i = 0; i < arr.length; i++)
            vec.addElement(arr[i]);
        return vec;
    }

    /**
     * Null input gives null; otherwise the array has exactly the vector's size.
     */
    private static Object[] toArray(Vector vec) {
        if (vec == null)
            return null;

        Object[] arr = new Object[vec.size()];
        vec.copyInto(arr);
        return arr;
    }

    public static void main(String[] av) {
        // systematic tests
        String fileName = av.length > 0 ? av[0] : "C:/test.xml";
        try {
            // The file is read as FFGroup XML, converted, and the replica XML is printed; any
            // failure prints a stack trace.
            FileReader reader = new FileReader(fileName);
            Document doc2 = null;
            try {
                doc2 = DOM.toDOM(reader);
            } finally {
                reader.close();
            }
            FFGroup group = new FFGroup(doc2.getDocumentElement());
            ReplicaHolder rh = new ReplicaHolder();
            FFGroup2Replica(group, rh);
            System.out.println(((Replica) rh.getValue()).getXml(true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
