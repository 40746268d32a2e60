var config = { name: "{{name}}", version: {{version}} };
