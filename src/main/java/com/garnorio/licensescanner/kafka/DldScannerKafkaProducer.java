package com.garnorio.licensescanner.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DldScannerKafkaProducer {
	
	private static final Logger logger = LoggerFactory.getLogger(DldScannerKafkaProducer.class);

	final StringSerializer serializer;
	Properties props;
	
	KafkaProducer<String, String> producer;
	
	/**
	 * The Properties must carry the broker and serializer settings KafkaProducer needs, or the
	 * constructor throws.
	 */
	public DldScannerKafkaProducer ( Properties props ) {
		this.props = props;
		
		// Never used when sending; serialization follows the serializer classes named in props.
		serializer = new StringSerializer();
		
		producer = new KafkaProducer<String, String> (props);
	}
	
	/**
	 * Returns before delivery; failures are only logged by the callback, so a caller never learns
	 * a record was lost.
	 */
	public void writeToTopic (String topic, String key, String msg) {
		
		ProducerRecord<String, String> record = new ProducerRecord<String, String>(topic,key, msg);

		/*
		 * Asynchronous send; the callback logs where each record
		 * was written, or the error if it could not be written.
		 */
		producer.send(record, new Callback () {

			@Override
			public void onCompletion(RecordMetadata metadata, Exception e) {
				// Kafka passes null metadata when the send failed, and the exception then holds
				// the cause.
				if ( metadata != null) {
					logger.info ("Wrote to topic '{}', partition {}, offset {}.", metadata.topic(), metadata.partition(), metadata.offset());
				} else {
					logger.error("Could not write to topic. Error: {}", e);
				}
				
			}}
		);
	}

	public Properties getProps() {
		return props;
	}
	
	/**
	 * Blocks until buffered records are sent; skipping it can drop records still queued by
	 * writeToTopic.
	 */
	public void close() {
		
		/** 
		 * NOTE: Be sure to flush the producer if the program isn't meant to quit. 
		 * This is normally done with a call to close(). Otherwise not all records
		 * written to Kafka will be sent.
		 */
		producer.close();
		
	}

}
