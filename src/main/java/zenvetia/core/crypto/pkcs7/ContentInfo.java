/*
 * Pairs a content-type OID with optional content wrapped in an explicit [0] tag. Building omits
 * the tagged element when content is null. Decoding treats a one-element sequence as having no
 * content and otherwise unwraps element 1, so getContent returns null exactly when content is
 * absent.
 */
package zenvetia.core.crypto.pkcs7;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Sequence;

/*
 * ContentInfo ::= SEQUENCE { 
 * 	contentType ContentType, 
 * 	content [ 0 ] EXPLICIT ANY DEFINED BY contentType OPTIONAL 
 * }
 */

/**
 * 
 * ContentInfo 객체는 CMS 에 의해 정의 된 헤더로서 콘텐츠의 형태를 나타낸다.
 * <p>
 * {@link Sequence} 클래스 내 각 {@link Asn1Object} 컴포넌트는 자동 디코딩 된다.
 * </p>
 */
public final class ContentInfo extends Sequence {

	private ObjectIdentifier2 contentType = null; // content type
	private Asn1Object content = null; // optional explicit content

	/** Constructs ContentInfo object */
	public ContentInfo(String contentTypeOid, Asn1Object content) {

		contentType = new ObjectIdentifier2(contentTypeOid);
		addComponent(contentType);
		if (content != null) {
			this.content = content;
			// The content goes inside the tagged wrapper, not as a direct component, which gives
			// the explicit [0] layout of the content field.
			Asn1Tagged c = new Asn1Tagged( (byte) 0x80, 0);
			c.addComponent(content);
			addComponent(c);
		}
	}

	/** Decodes BER encoded byte array */
	public ContentInfo(byte[] input) {
		doDecode(input);
		contentType = (ObjectIdentifier2) components.elementAt(0);
		if (components.size() == 1) { // there is no data
			return;
		}
		Asn1Tagged contentValue = (Asn1Tagged) components.elementAt(1);
		content = contentValue.getContent();
	}

	public final Asn1Object getContent() {
		return content;
	}

	public final String getContentType() {
		return contentType.toDottedString();
	}

}
